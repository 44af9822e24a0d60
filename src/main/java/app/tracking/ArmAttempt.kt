package app.tracking

import android.content.Context
import com.google.android.gms.tasks.OnSuccessListener

/** A registration or removal went through: the armed state is recorded with no failure. */
internal class ArmAttempt(private val context: Context, private val token: String, private val enabled: Boolean) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        SurvivalArmer.reportArmFailure(context, token, enabled, null)
    }
}
