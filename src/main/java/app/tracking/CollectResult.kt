package app.tracking

/** What a sign-out collection found for the stored owner. */
internal interface CollectResult
