package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import hd.engine.Authority
import hd.engine.DefinitionKind
import hd.engine.HdType
import hd.engine.Names

internal fun pickerValueA(state: MutableState<Int>): Int = state.value

internal fun setPickerValueA(state: MutableState<Int>, v: Int) { state.value = v }

internal fun pickerValueB(state: MutableState<Int>): Int = state.value

internal fun setPickerValueB(state: MutableState<Int>, v: Int) { state.value = v }

// Reports the picked slice as an ascending range, but only once both ends differ.
internal fun emitSliceRange(
    onRangeChange: (IntRange) -> Unit,
    hiState: MutableState<Int>,
    loState: MutableState<Int>,
) {
    if (pickerValueA(hiState) != pickerValueB(loState)) {
        // The pickers can be in either order, so min and max build an ascending range. For
        // example, hi 7 and lo 3 give 3..7.
        onRangeChange(IntRange(minOf(pickerValueA(hiState), pickerValueB(loState)), maxOf(pickerValueA(hiState), pickerValueB(loState))),
        )
    }
}

/**
 * Needs at least six colors. Index 4 is not used here, so a shared palette keeps each type's color
 * at a fixed index.
 */
fun typeOrder(c: kotlin.collections.List<Color>): kotlin.collections.List<Pair<HdType, Color>> =
    listOf(
        HdType.PROJECTOR to c[0],
        HdType.MANIFESTING_GENERATOR to c[1],
        HdType.GENERATOR to c[2],
        HdType.MANIFESTOR to c[3],
        HdType.REFLECTOR to c[5],
    )

/**
 * Needs at least seven colors, indices 0 to 6.
 */
fun authorityOrder(c: kotlin.collections.List<Color>): kotlin.collections.List<Pair<Authority, Color>> =
    listOf(
        Authority.EMOTIONAL to c[0],
        Authority.SACRAL to c[1],
        Authority.SPLENIC to c[2],
        Authority.EGO to c[3],
        Authority.SELF to c[4],
        Authority.MENTAL to c[5],
        Authority.LUNAR to c[6],
    )

/**
 * Needs at least six colors. NONE takes index 5 and index 4 is not used.
 */
fun definitionOrder(c: kotlin.collections.List<Color>): kotlin.collections.List<Pair<DefinitionKind, Color>> =
    listOf(
        DefinitionKind.SINGLE to c[0],
        DefinitionKind.SPLIT to c[1],
        DefinitionKind.TRIPLE to c[2],
        DefinitionKind.QUADRUPLE to c[3],
        DefinitionKind.NONE to c[5],
    )

/**
 * Only the first character is uppercased and the rest of the name is kept as is.
 */
fun definitionName(k: DefinitionKind): String =
    Names.of(k).replaceFirstChar { it.uppercase() }

// Drops the trailing " определённость" word to get a compact label.
fun definitionShort(k: DefinitionKind): String =
    definitionName(k).removeSuffix(" определённость")
