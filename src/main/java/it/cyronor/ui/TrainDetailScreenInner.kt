/*
 * Packs five unrelated single-argument bodies into one class: classId picks which one invoke runs,
 * and the four untyped fields are cast to whatever that body needs. Id 0 fills a lazy list with
 * one stop row per train stop, and ids 1 and 2 place a horizontally or vertically scrolled text
 * field through the PlacementScope overload. Id 3 records, for each state object read, the
 * smallest depth seen, and any other id looks for an ancestor focus target and then runs a focus
 * request inside a focus transaction. The constructor used fixes classId, so each instance only
 * ever takes one path.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import androidx.collection.MutableObjectIntMap
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.HorizontalScrollLayoutModifier
import androidx.compose.foundation.text.VerticalScrollLayoutModifier
import androidx.compose.foundation.text.getCursorRectInScroller
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.IntRef
import androidx.compose.runtime.snapshots.StateObject
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusOwnerImpl
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.focus.performCustomRequestFocus
import androidx.compose.ui.focus.performRequestFocus
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.pop
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.unit.LayoutDirection
import it.cyronor.api.ViaggiaTrenoApi.TrainDetail
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

// Several single-argument lambdas sharing one class; classId selects the body.
class TrainDetailScreenInner private constructor(
    private val classId: Int,
    private val detail: Any?,
    private val reached: Any?,
    private val onStationClick: Any?,
    private val delay: Int
) : Function1<Any?, Any?> {
    /**
     * Builds the stop-list body (classId 0); reached is indexed in step with the train's stops, so
     * it needs at least as many entries as detail.fermate.
     */
    constructor(
        detail: TrainDetail,
        delay: Int,
        reached: List<StopReached>,
        onStationClick: Function2<String, Int?, Unit>
    ) : this(0, detail, reached, onStationClick, delay)

    /**
     * Builds the focus body (classId 4): node goes into detail, focusOwner into reached,
     * propagatedFromChild into onStationClick and the direction value into delay.
     */
    internal constructor(
        node: FocusTargetNode,
        focusOwner: FocusOwnerImpl,
        focusDirection: Int,
        propagatedFromChild: Ref.BooleanRef
    ) : this(4, node, focusOwner, propagatedFromChild, focusDirection)

    /**
     * Takes classId last but passes it first, so a caller can supply the raw fields for any body;
     * the fields are only cast when invoke runs, so a wrong type fails there with a
     * ClassCastException.
     */
    constructor(detail: Any?, reached: Any?, onStationClick: Any?, delay: Int, classId: Int) :
        this(classId, detail, reached, onStationClick, delay)

    // Places a scrolled text field so that the cursor stays visible.
    fun invoke(scope: Placeable.PlacementScope) {
        // Any classId other than 1, including 2, takes the vertical branch here.
        when (classId) {
            1 -> {
                val measureScope = detail as MeasureScope
                val modifier = reached as HorizontalScrollLayoutModifier
                val cursorOffset = modifier.cursorOffset
                val transformedText = modifier.transformedText
                val proxy = modifier.textLayoutResultProvider.invoke()
                val textLayoutResult = proxy?.value
                // Only the horizontal case looks at layout direction; the vertical branch below
                // always passes false.
                val rtl = measureScope.layoutDirection == LayoutDirection.Rtl
                val placeable = onStationClick as Placeable
                // The cursor rectangle is worked out against the placeable's width from the
                // current cursor offset, the transformed text and the provider's layout result, or
                // null when the provider returned none.
                val rect = measureScope.getCursorRectInScroller(
                    cursorOffset, transformedText, textLayoutResult, rtl, placeable.width
                )
                val width = placeable.width
                val scrollerPosition = modifier.scrollerPosition
                // The scroller offset is updated before placement so that the placement below uses
                // the offset adjusted for this cursor rectangle; delay supplies the third argument
                // and the placeable width the fourth.
                scrollerPosition.update(Orientation.Horizontal, rect, delay, width)
                with(scope) {
                    // Shifts the content left by the scroll offset rounded to the nearest pixel:
                    // an offset of 12.6 places the text at x = -13.
                    placeable.placeRelative((-scrollerPosition.offset).roundToInt(), 0)
                }
            }
            else -> {
                val measureScope = detail as MeasureScope
                val modifier = reached as VerticalScrollLayoutModifier
                val cursorOffset = modifier.cursorOffset
                val transformedText = modifier.transformedText
                val proxy = modifier.textLayoutResultProvider.invoke()
                val textLayoutResult = proxy?.value
                val placeable = onStationClick as Placeable
                val rect = measureScope.getCursorRectInScroller(
                    cursorOffset, transformedText, textLayoutResult, false, placeable.width
                )
                val height = placeable.height
                val scrollerPosition = modifier.scrollerPosition
                // Same update as the horizontal branch, but along the vertical axis and with the
                // placeable's height.
                scrollerPosition.update(Orientation.Vertical, rect, delay, height)
                with(scope) {
                    // Moves the content up by the rounded offset, so an offset of 4.4 gives y =
                    // -4.
                    placeable.placeRelative(0, (-scrollerPosition.offset).roundToInt())
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> {
                val scope = argument as LazyListScope
                val fermate = (detail as TrainDetail).fermate
                val reachedList = reached as List<StopReached>
                val onClick = onStationClick as Function2<String, Int?, Unit>
                val size = fermate.size
                val contentType = TrainSearchTabItemRenderer(NullContentType, fermate, 0)
                val itemContent = TrainStopItemContent(fermate, delay, reachedList, onClick)
                // Registers one item per stop with no key, so items are identified by position;
                // each item draws through TrainStopItemContent with changed flags 0.
                scope.items(
                    size, null, contentType
                ) { index -> itemContent(this, index, currentComposer, 0) }
                return Unit
            }
            1 -> {
                // Both placement ids go to the typed overload, which itself picks horizontal or
                // vertical by classId.
                invoke(argument as Placeable.PlacementScope)
                return Unit
            }
            2 -> {
                invoke(argument as Placeable.PlacementScope)
                return Unit
            }
            3 -> {
                // Reading the state being computed, held in detail, would make it depend on
                // itself, so such a read fails at once.
                if (argument === detail) {
                    throw IllegalStateException("A derived state calculation cannot read itself")
                }
                // Only StateObject reads are recorded and any other argument is ignored. The
                // stored value is the smaller of element minus delay and any value already stored
                // for that object: element 5 and delay 2 give 3 for a new key, while an existing 1
                // stays 1.
                if (argument is StateObject) {
                    val element = (reached as IntRef).element
                    val map = onStationClick as MutableObjectIntMap<Any>
                    val keyIndex = map.findKeyIndex(argument)
                    val min = Math.min(element - delay, if (keyIndex >= 0) map.values[keyIndex] else Int.MAX_VALUE)
                    // A negative index from findIndex is flipped with inv() before the key and
                    // value are written into that slot.
                    var index = map.findIndex(argument)
                    if (index < 0) {
                        index = index.inv()
                    }
                    map.keys[index] = argument
                    map.values[index] = min
                }
                return Unit
            }
            else -> {
                // The focus body returns a Boolean: false when the argument is the node held in
                // detail, otherwise the result of the focus request below.
                val node = argument as FocusTargetNode
                if (node != detail) {
                    val self = node.node
                    if (!self.isAttached) {
                        throw IllegalStateException("visitAncestors called on an unattached node")
                    }
                    // Looks for the nearest ancestor focus target (node kind 0x400).
                    var parent: Modifier.Node? = self.parent
                    // The search starts at the node's own parent in its modifier chain and climbs
                    // through layout nodes; after each layout node it resumes at the tail of the
                    // parent layout node.
                    var layoutNode: LayoutNode? = node.requireLayoutNode()
                    var ancestor: Modifier.Node? = null
                    search@ while (layoutNode != null) {
                        // A layout node whose aggregate child kind set lacks the focus-target bit
                        // is passed over without scanning its modifier nodes.
                        if ((layoutNode.nodes.head.aggregateChildKindSet and 0x400) != 0) {
                            while (parent != null) {
                                if ((parent.kindSet and 0x400) != 0) {
                                    var current: Modifier.Node? = parent
                                    var stack: MutableVector<Modifier.Node>? = null
                                    while (current != null) {
                                        if (current is FocusTargetNode) {
                                            ancestor = current
                                            break@search
                                        }
                                        // A delegating node is searched depth-first through those
                                        // delegates that carry the bit. With exactly one match
                                        // that delegate is followed directly without the stack,
                                        // while two or more are pushed onto a stack created on
                                        // demand with room for 16.
                                        if ((current.kindSet and 0x400) != 0 && current is DelegatingNode) {
                                            var count = 0
                                            var delegate = current.delegate
                                            while (delegate != null) {
                                                if ((delegate.kindSet and 0x400) != 0) {
                                                    count++
                                                    if (count == 1) {
                                                        current = delegate
                                                    } else {
                                                        if (stack == null) {
                                                            stack = MutableVector(arrayOfNulls<Modifier.Node>(16), 0)
                                                        }
                                                        if (current != null) {
                                                            stack.add(current)
                                                            current = null
                                                        }
                                                        stack.add(delegate)
                                                    }
                                                }
                                                delegate = delegate.child
                                            }
                                            if (count == 1) {
                                                continue
                                            }
                                        }
                                        // A node that yields no match gives way to the next entry
                                        // popped from the stack.
                                        current = stack.pop()
                                    }
                                }
                                parent = parent.parent
                            }
                        }
                        layoutNode = layoutNode.parent
                        parent = layoutNode?.nodes?.tail
                    }
                    // With no focus target above the node the search fails with an exception
                    // instead of requesting focus.
                    if (ancestor == null) {
                        throw IllegalStateException("Focus search landed at the root.")
                    }
                    val focusTransactionManager = (reached as FocusOwnerImpl).focusTransactionManager
                    val propagatedFromChild = onStationClick as Ref.BooleanRef
                    try {
                        // An unfinished transaction is cancelled before this one starts, and the
                        // finally block commits this transaction whether the request returns or
                        // throws.
                        if (focusTransactionManager.ongoingTransaction) {
                            focusTransactionManager.cancelTransaction()
                        }
                        focusTransactionManager.ongoingTransaction = true
                        var result = true
                        // Outcome of the custom request by ordinal: 0 runs the normal focus
                        // request and returns its result, 1 and 3 set propagatedFromChild and
                        // return true, and 2 returns true with no further action.
                        when (node.performCustomRequestFocus(FocusDirection(delay)).ordinal) {
                            0 -> result = node.performRequestFocus()
                            1 -> propagatedFromChild.element = true
                            2 -> {}
                            3 -> propagatedFromChild.element = true
                            else -> throw NoWhenBranchMatchedException()
                        }
                        return result
                    } finally {
                        focusTransactionManager.commitTransaction()
                    }
                }
                return false
            }
        }
    }
}
