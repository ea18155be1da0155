/*
 * Keeps one reusable composable lambda per field, each built once by composableLambdaInstance from
 * a singleton block object, so every read returns the same instance until that field is
 * reassigned. The Function2 fields take only the Composer and an Int of change flags. The
 * Function3 fields also take a layout scope (BoxWithConstraintsScope, ColumnScope or RowScope) as
 * their first argument, so each fits only a content slot that offers that scope. All fields are
 * created together when the object is first accessed.
 */
package com.sollelor.juniorcollege.ui.screens.office

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The fields are var, so any of them can be replaced at run time, and readers then get whatever
 * instance was last assigned.
 */
internal object `ComposableSingletons$StaffNoticesScreenKt` {
  /**
   * Every call passes the composable key first and then false as the tracked argument.
   */
  internal var lambda_1: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1_599_576_984, false, `ComposableSingletons$StaffNoticesScreenKt$1`.INSTANCE)

  /**
   * Field numbers do not follow the block suffixes: lambda_2 uses block 12, and lambda_10 to
   * lambda_19 use blocks 2 to 11. Match a field to its block by the INSTANCE it names, not by its
   * position.
   */
  internal var lambda_2: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -127298391, false, `ComposableSingletons$StaffNoticesScreenKt$12`.INSTANCE)

  /**
   * The BoxWithConstraintsScope receiver lets this block read the incoming constraints, so it fits
   * only BoxWithConstraints content.
   */
  internal var lambda_3: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      -2_092_403_287, false, `ComposableSingletons$StaffNoticesScreenKt$18`.INSTANCE)

  internal var lambda_4: Function2<Composer, Int, Any?> = composableLambdaInstance(
      84886648, false, `ComposableSingletons$StaffNoticesScreenKt$19`.INSTANCE)

  /**
   * The ColumnScope receiver means this block is meant for Column content.
   */
  internal var lambda_5: Function3<ColumnScope, Composer, Int, Any?> = composableLambdaInstance(
      1_428_483_839, false, `ComposableSingletons$StaffNoticesScreenKt$20`.INSTANCE)

  internal var lambda_6: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      -1_847_804_824, false, `ComposableSingletons$StaffNoticesScreenKt$21`.INSTANCE)

  /**
   * The RowScope receiver means this block is meant for Row content.
   */
  internal var lambda_7: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
      753086215, false, `ComposableSingletons$StaffNoticesScreenKt$22`.INSTANCE)

  internal var lambda_8: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      -940990042, false, `ComposableSingletons$StaffNoticesScreenKt$23`.INSTANCE)

  internal var lambda_9: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
      -100144848, false, `ComposableSingletons$StaffNoticesScreenKt$24`.INSTANCE)

  internal var lambda_10: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      -1_430_692_775, false, `ComposableSingletons$StaffNoticesScreenKt$2`.INSTANCE)

  internal var lambda_11: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      972982641, false, `ComposableSingletons$StaffNoticesScreenKt$3`.INSTANCE)

  internal var lambda_12: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      1_724_098_452, false, `ComposableSingletons$StaffNoticesScreenKt$4`.INSTANCE)

  internal var lambda_13: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
      1_060_106_134, false, `ComposableSingletons$StaffNoticesScreenKt$5`.INSTANCE)

  internal var lambda_14: Function2<Composer, Int, Any?> = composableLambdaInstance(
      936906779, false, `ComposableSingletons$StaffNoticesScreenKt$6`.INSTANCE)

  internal var lambda_15: Function3<ColumnScope, Composer, Int, Any?> = composableLambdaInstance(
      1_656_593_751, false, `ComposableSingletons$StaffNoticesScreenKt$7`.INSTANCE)

  internal var lambda_16: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1930067166, false, `ComposableSingletons$StaffNoticesScreenKt$8`.INSTANCE)

  internal var lambda_17: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      241312793, false, `ComposableSingletons$StaffNoticesScreenKt$9`.INSTANCE)

  internal var lambda_18: Function3<BoxWithConstraintsScope, Composer, Int, Any?> = composableLambdaInstance(
      811584599, false, `ComposableSingletons$StaffNoticesScreenKt$10`.INSTANCE)

  internal var lambda_19: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1_755_704_319, false, `ComposableSingletons$StaffNoticesScreenKt$11`.INSTANCE)

  /**
   * lambda_20 to lambda_24 map in order onto blocks 13 to 17, skipping 12, which lambda_2 already
   * uses.
   */
  internal var lambda_20: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1_786_149_910, false, `ComposableSingletons$StaffNoticesScreenKt$13`.INSTANCE)

  internal var lambda_21: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1_536_048_631, false, `ComposableSingletons$StaffNoticesScreenKt$14`.INSTANCE)

  internal var lambda_22: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1_285_947_352, false, `ComposableSingletons$StaffNoticesScreenKt$15`.INSTANCE)

  internal var lambda_23: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1242818717, false, `ComposableSingletons$StaffNoticesScreenKt$16`.INSTANCE)

  /**
   * Like the other Function2 fields, lambda_24 takes no scope receiver.
   */
  internal var lambda_24: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1_329_207_098, false, `ComposableSingletons$StaffNoticesScreenKt$17`.INSTANCE)
}
