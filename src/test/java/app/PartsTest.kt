/*
 * Robolectric tests of small parts: task completion and its listeners, removal from a linked map
 * while iterators are live, list equality and hashing, the shared executors, byte hex text and the
 * dialog cancel listener. Lines heard by listeners on any thread gather in one blocking queue.
 */
package app

import android.webkit.JsResult
import app.collections.DirectionalIterator
import app.collections.EntryCache
import app.collections.ListEntry
import app.collections.ListenerLinkedMap
import app.collections.StartIterator
import app.executor.AppExecutors
import app.tasks.OnCompleteListener
import app.tasks.OnFailureListener
import app.tasks.OnSuccessListener
import app.tasks.TaskDispatcher
import app.tasks.TaskLocks
import app.tasks.TaskSource
import app.web.DialogCancelListener
import app.web.HexByteFormatter
import errors.ErrorValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PartsTest {
  private val heard = LinkedBlockingQueue<String>()

  /** A task whose listeners of each kind write down what they hear, and on which thread. */
  private fun source() = TaskSource().apply {
    val direct = Executor { it.run() }
    // A null result falls back to the exception's message, so failures read as complete offline or
    // complete refused.
    task.dispatchQueue.add(TaskDispatcher(direct, OnCompleteListener { heard.add("complete ${it.result ?: it.exception.message}") }))
    task.dispatchQueue.add(TaskDispatcher(TaskLocks.executor, OnFailureListener { heard.add("failure ${it.message} ${Thread.currentThread().name}") }))
    task.dispatchQueue.add(TaskDispatcher(TaskLocks.executor, OnSuccessListener { heard.add("success $it ${Thread.currentThread().name}") }))
  }

  /**
   * Takes count lines, waiting up to 5 seconds for each, then requires 200 ms of silence so that
   * extra deliveries fail. The lines are compared as a set because listeners on two threads can
   * finish in either order.
   */
  private fun heard(count: Int) = List(count) { heard.poll(5, TimeUnit.SECONDS) }.toSet().also {
    assertEquals(null, heard.poll(200, TimeUnit.MILLISECONDS))
  }

  @Test
  fun listenersHearTheirCompletionsOnTheirExecutor() {
    // A result reaches only the complete and success listeners, and the success listener runs on
    // app-background-1.
    source().setResult("picture")
    assertEquals(setOf("complete picture", "success picture app-background-1"), heard(2))
    source().setException(Exception("offline"))
    assertEquals(setOf("complete offline", "failure offline app-background-1"), heard(2))
    val refused = source()
    refused.setFailure(ErrorValue("refused"))
    assertEquals(setOf("complete refused", "failure refused app-background-1"), heard(2))
    // After completion, a second result throws, a second exception reaches no listener, and only a
    // null exception still throws, as heard(0) confirms.
    assertThrows(IllegalStateException::class.java) { refused.setResult("late") }
    refused.setException(Exception("late"))
    assertThrows(NullPointerException::class.java) { refused.setException(null) }
    assertEquals(emptySet<String>(), heard(0))
  }

  /** A list of entries k=K, linked by hand. */
  private fun list(vararg keys: String, map: ListenerLinkedMap = ListenerLinkedMap()) = map.apply {
    // Links each entry after the tail by hand, setting head for the first entry, and counts it in
    // size.
    for (key in keys) {
      val entry = ListEntry(key, key.uppercase())
      entry.previous = tail
      if (tail == null) head = entry else tail.next = entry
      tail = entry
      size++
    }
  }

  @Test
  fun removalKeepsLiveIteratorsRight() {
    val map = list("a", "b", "c", "d")
    val forward = map.iterator()
    // Hand-made iterators are added to map.iterators so that removals reach them; backward walks
    // from tail to head.
    val backward = DirectionalIterator(map.tail, map.head, 1).also { map.iterators[it] = false }
    val start = StartIterator(map).also { map.iterators[it] = false }
    assertEquals("a=A", forward.next().toString())
    assertEquals("d=D", backward.next().toString())
    assertEquals("a=A", start.next().toString())
    // b is next for forward, and a was last returned by start; a missing key gives null.
    assertEquals("B", map.remove("b"))
    assertEquals("A", map.remove("a"))
    assertEquals(null, map.remove("x"))
    // backward, already past d, ends at c once a and b are gone.
    assertEquals(listOf("c=C", "d=D"), forward.asSequence().map { it.toString() }.toList())
    assertEquals(listOf("c=C"), backward.asSequence().map { it.toString() }.toList())
    // The start iterator lost its entry: it begins again at the new head.
    assertEquals(listOf("c=C", "d=D"), start.asSequence().map { it.toString() }.toList())
    val last = map.iterator()
    map.remove("d")
    assertEquals(listOf("c=C"), last.asSequence().map { it.toString() }.toList())
    map.remove("c")
    assertEquals(0, map.size)
    assertFalse(map.iterator().hasNext())

    val cache = list("a", "b", map = EntryCache()) as EntryCache
    // The key index is filled by hand, and remove must clear it for findNode to give null.
    cache.map["b"] = cache.tail
    assertSame(cache.tail, cache.findNode("b"))
    assertEquals("B", cache.remove("b"))
    assertEquals(null, cache.findNode("b"))
    assertEquals("[a=A]", cache.toString())
  }

  @Test
  fun equalityHashAndText() {
    // Order counts for equality but not for the hash, and the hash of an empty list is 0.
    assertEquals(list("a", "b"), list("a", "b"))
    assertNotEquals(list("a", "b"), list("b", "a"))
    assertNotEquals(list("a", "b"), list("a"))
    assertEquals(list("a", "b").hashCode(), list("b", "a").hashCode())
    assertEquals(0, list().hashCode())
    assertEquals("[a=A, b=B]", list("a", "b").toString())
    assertEquals("[]", list().toString())
  }

  @Test
  fun oneExecutorsInstance() {
    assertSame(AppExecutors.getInstance(), AppExecutors.getInstance())
    // There is one shared instance, which is its own lock, and its threads are named by the
    // background factory.
    assertTrue(AppExecutors.getInstance().lock is AppExecutors)
    assertTrue(AppExecutors.getInstance().executor.submit<String> { Thread.currentThread().name }.get().startsWith("app-background-"))
  }

  @Test
  fun hexDigitsOfAByte() {
    // Two lowercase hex digits: 10 gives 0a, and -1 reads as unsigned 255, which gives ff.
    assertEquals("0a", HexByteFormatter().invoke(10.toByte()))
    assertEquals("ff", HexByteFormatter().invoke((-1).toByte()))
  }

  @Test
  fun cancelConfirmsOrCancelsByKind() {
    val answers = mutableListOf<Boolean>()
    val confirmed = JsResult { answers.add(it.result) }
    // Kind 0 confirms a cancelled dialog, while kind 2 cancels its result.
    DialogCancelListener(confirmed, 0).onCancel(null)
    assertEquals(listOf(true), answers)
    val cancelled = JsResult { answers.add(it.result) }
    DialogCancelListener(cancelled, 2).onCancel(null)
    assertTrue(shadowOf(cancelled).wasCancelled())
  }
}
