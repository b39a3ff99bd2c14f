package fi.selbenix.maggio.library

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Single source whose subscription is handled by the app; [classId] selects the handler.
 */
internal class MaggioStandaloneAppLambda4(private val app: MaggioStandaloneApp, private val
    classId: Int) : SingleOnSubscribe<Any?> {
  override fun subscribe(emitter: SingleEmitter<Any?>) {
    // Only 0 selects the first handler; every other classId, negatives included, goes to the
    // second.
    when (classId) {
      0 -> MaggioStandaloneApp.r8LambdaAwuz2k9KyVsCq4QG_eGIkr00T9s(app, emitter)
      else -> MaggioStandaloneApp.r8LambdaTNpq0HjaN0LK_gu94tnbDlJpWdo(app, emitter)
    }
  }
}
