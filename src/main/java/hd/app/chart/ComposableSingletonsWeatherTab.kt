/*
 * Keeps five composable lambdas as singletons, created once on first access so the same instance
 * is reused across recompositions; each forwards to invoke on its numbered object.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Unchecked because the cast to a Unit-returning Function2 cannot be verified at run time, since
 * generic types are erased.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$WeatherTabKt` {
  /**
   * The arguments are the key composableLambdaInstance takes, then false so the lambda is not
   * tracked.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-240055017, false,
      @Composable { `ComposableSingletons$WeatherTabKt$1`.invoke() }) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1389947506, false,
      @Composable { `ComposableSingletons$WeatherTabKt$2`.invoke() }) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(359446671, false,
      @Composable { `ComposableSingletons$WeatherTabKt$3`.invoke() }) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-1109549493, false,
      @Composable { `ComposableSingletons$WeatherTabKt$4`.invoke() }) as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(1030855924, false,
      @Composable { `ComposableSingletons$WeatherTabKt$5`.invoke() }) as Function2<Composer, Int, Unit>
}
