package app.tracking

/** A token commit that persisted: [owner]'s record now holds the tokens of [revision]. */
class TokensCommitted(val owner: Credentials, val revision: String)
