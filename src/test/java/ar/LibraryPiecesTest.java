/*
 * Groups two sets of tests. OnAndroid runs under Robolectric and covers three things: key events
 * offered to several handlers, install-status broadcasts reaching an InstallActivity, and lazy
 * creation of the update downloader under a lock. Plain runs without Robolectric and covers how
 * coroutine-context elements combine, replace and drop by key, along with an empty iterator,
 * nested pool holders and a named background thread. Both classes share static state that tests
 * reset by hand: the recorded callbacks and UpdateState.updater.
 */
package ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.context.*;
import app.iter.EmptyIterator;
import app.pool.PoolHolder;
import app.telemetry.ApiHelper;
import app.telemetry.EventReceiver;
import app.telemetry.MethodChannelHandler;
import app.update.UpdateDownloader;
import app.update.UpdateState;
import app.util.IoUtil;

import keys.KeyEventDispatcher;

import com.google.ar.core.InstallStatus;
import com.google.ar.core.InstallActivity;
import com.google.ar.core.exceptions.FatalException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Enclosed runs each nested static class as its own test class, so one can use Robolectric while
 * the other uses the plain JUnit runner.
 */
@RunWith(Enclosed.class)
public class LibraryPiecesTest {

    @RunWith(RobolectricTestRunner.class)
    public static class OnAndroid {
        /** Each handler keeps its callback; the test answers as the Dart side does. */
        static List<InstallStatusHandler> calls = new ArrayList<>();

        /**
         * Wraps the captured callback in two MethodChannelHandler layers and hands the parsed JSON
         * to onKeyEventHandled, the path a handler's reply takes back to the dispatcher.
         */
        static void reply(InstallStatusHandler cb, String json) throws Exception {
            new MethodChannelHandler(new MethodChannelHandler(cb)).onKeyEventHandled(new JSONObject(json));
        }

        @Test
        public void keyEventPassedOnOnlyWhenAllRepliedAndNoneHandled() throws Exception {
            // The view stands in for the place where unclaimed key events end up; its key listener
            // records each event passed on.
            View view = new View(RuntimeEnvironment.getApplication());
            List<KeyEvent> passed = new ArrayList<>();
            view.setOnKeyListener((v, code, e) -> passed.add(e));
            // The handler never answers by itself; it only stores its callback, so each offered
            // event adds two entries to calls in the order the dispatcher reaches the two
            // handlers.
            KeyEventHandler h = (e, cb) -> calls.add(cb);
            KeyEventDispatcher dispatcher = new KeyEventDispatcher(new KeyEventHandler[] {h, h}, view);
            KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
            KeyEvent b = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B);

            calls.clear();
            dispatcher.offer(a);
            // Only the first of two handlers has replied, so the event must still be held back.
            reply(calls.get(0), "{\"handled\":false}");
            assertTrue(passed.isEmpty());
            // With both replies in and neither claiming the event, a is passed on exactly once; a
            // non-boolean "handled" counts as false.
            reply(calls.get(1), "{\"handled\":\"maybe\"}"); // malformed: not handled
            assertEquals(List.of(a), passed);
            // Answering the same callback twice must throw IllegalStateException and must not pass
            // the event on again, as the size check below confirms.
            try {
                reply(calls.get(1), "{\"handled\":false}");
                fail("second reply accepted");
            } catch (IllegalStateException expected) {
            }
            assertEquals(1, passed.size());

            calls.clear();
            dispatcher.offer(b);
            // One handler saying true is enough to keep b from the view, even though the other
            // says false.
            reply(calls.get(0), "{\"handled\":true}");
            reply(calls.get(1), "{\"handled\":false}");
            assertEquals(List.of(a), passed);

            // Built from a class array, the handler matches any object that is an instance of one
            // of those classes: a TextView matches, while a plain View is neither a TextView nor a
            // Looper.
            MethodChannelHandler matcher = new MethodChannelHandler(new Class[] {TextView.class, Looper.class});
            assertTrue(matcher.isInstanceOfAny(new TextView(RuntimeEnvironment.getApplication())));
            assertFalse(matcher.isInstanceOfAny(view));
        }

        /**
         * Builds the activity through its full setup and registers a receiver that routes
         * install-status broadcasts to an InstallStatusHandler bound to that activity.
         */
        static InstallActivity install() {
            InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
            ApiHelper.registerReceiver(activity, new EventReceiver(2, new InstallStatusHandler(activity)),
                    new IntentFilter("com.google.android.play.core.install.ACTION_INSTALL_STATUS"));
            return activity;
        }

        /**
         * Idling the main looper makes the registered receiver run before the caller asserts.
         */
        static void status(InstallActivity activity, int code) {
            activity.sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                    .putExtra("install.status", code));
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Test
        public void installStatusBroadcastsFinishTheInstallOnce() {
            InstallActivity declined = install();
            // Codes 1 to 3 each map to ACCEPTED; lastStatus is cleared first so every pass proves
            // the status was set afresh.
            for (int code = 1; code <= 3; code++) {
                declined.lastStatus = null;
                status(declined, code);
                assertEquals(InstallStatus.ACCEPTED, declined.lastStatus);
            }
            // Code 5 also gives ACCEPTED and must not finish the activity.
            status(declined, 5);
            assertEquals(InstallStatus.ACCEPTED, declined.lastStatus);
            assertFalse(declined.isFinishing());
            // Code 6 finishes the install as CANCELLED with a user-declined exception as outcome.
            status(declined, 6);
            assertEquals(InstallStatus.CANCELLED, declined.lastStatus);
            assertTrue(declined.isFinishing());
            Exception outcome = declined.outcome;
            assertTrue(outcome instanceof UnavailableUserDeclinedInstallationException);
            // Once finished, a later code 4 changes neither the status nor the outcome instance.
            status(declined, 4);
            assertEquals(InstallStatus.CANCELLED, declined.lastStatus);
            assertSame(outcome, declined.outcome);

            InstallActivity completed = install();
            // A non-null outcome is set beforehand so the test can see completion clear it to
            // null.
            completed.outcome = new Exception("unset");
            status(completed, 4);
            assertEquals(InstallStatus.COMPLETED, completed.lastStatus);
            assertNull(completed.outcome);
            assertTrue(completed.isFinishing());

            InstallActivity failed = install();
            FatalException error = new FatalException();
            InstallStatusHandler handler = new InstallStatusHandler(failed);
            // The first error decides the result; the second error and a later COMPLETED are
            // ignored, so the stored outcome is still the first exception.
            handler.onInstallError(error);
            handler.onInstallError(new FatalException());
            handler.onInstallStatus(InstallStatus.COMPLETED);
            assertEquals(InstallStatus.CANCELLED, failed.lastStatus);
            assertSame(error, failed.outcome);
            assertTrue(failed.isFinishing());
        }

        @Test
        public void downloaderMadeOnceUnderThePoolLock() throws Exception {
            // Starts from no downloader, since updater is static and shared across tests.
            UpdateState.updater = null;
            UpdateDownloader[] made = new UpdateDownloader[1];
            Thread t = new Thread(() -> made[0] = PoolHolder.getDownloader(RuntimeEnvironment.getApplication()));
            // Holding the pool lock makes the worker block inside getDownloader. The loop waits
            // until the worker is BLOCKED or has ended. A null updater at that point shows
            // creation happens only under this lock.
            synchronized (UpdateState.executor.lock) {
                t.start();
                while (t.isAlive() && t.getState() != Thread.State.BLOCKED) Thread.sleep(5);
                assertNull(UpdateState.updater);
            }
            t.join();
            // After the lock is released, the worker's downloader is the one stored, and a second
            // call returns that same instance.
            assertSame(UpdateState.updater, made[0]);
            assertSame(made[0], PoolHolder.getDownloader(RuntimeEnvironment.getApplication()));
            // Cleared again so the static does not leak into other tests.
            UpdateState.updater = null;
        }
    }

    public static class Plain {
        /**
         * A context element with a fixed key whose toString is its name, so context strings list
         * element names in order.
         */
        static class El extends ContextElement {
            final String name;
            El(Key key, String name) { super(key); this.name = name; }
            @Override public String toString() { return name; }
        }

        /**
         * An element under the interceptor key, which the context keeps outermost.
         */
        static class Interceptor extends El implements ContinuationInterceptor {
            Interceptor() { super(InterceptorKey.INSTANCE, "I"); }
        }

        @Test
        public void contextsCombineReplaceAndKeepTheInterceptorOutermost() {
            // Three distinct anonymous keys; kc is never given to an element, so it tests lookups
            // and removals of an absent key.
            Key ka = new Key() {}, kb = new Key() {}, kc = new Key() {};
            El a = new El(ka, "A"), b = new El(kb, "B"), a2 = new El(ka, "A2");
            Interceptor i = new Interceptor();

            CoroutineContext ab = a.plus(b);
            assertEquals("[A, B]", ab.toString());
            assertSame(a, ab.get(ka));
            assertSame(b, ab.get(kb));
            assertNull(ab.get(kc));
            // fold visits each element once, so counting from 0 gives 2 for a context of two
            // elements.
            assertEquals(2, ab.fold(0, (acc, e) -> (Integer) acc + 1));
            assertSame(ab, ab.plus(EmptyContext.INSTANCE));
            // Adding A2 under A's key replaces A: [A, B] plus A2 gives [B, A2], so the replacement
            // goes to the end.
            assertEquals("[B, A2]", ab.plus(a2).toString());

            CoroutineContext withI = a.plus(i).plus(b);
            assertEquals("[A, B, I]", withI.toString());
            assertSame(i, ((CombinedContext) withI).element);
            assertEquals("[A, I]", i.plus(a).toString());
            assertSame(i, ((CombinedContext) i.plus(a)).element);

            // Removing a present key drops just that element, while removing kc returns the same
            // context instance.
            assertEquals("[B, I]", withI.minusKey(ka).toString());
            assertSame(withI, withI.minusKey(kc));
            // Removing one of two elements leaves the other element itself, not a wrapper;
            // removing the only element gives EmptyContext.
            assertSame(b, ab.minusKey(ka));
            assertSame(EmptyContext.INSTANCE, a.minusKey(ka));
            assertSame(a, a.minusKey(kb));
        }

        @Test
        public void emptyIteratorPoolLevelsAndTaskThread() throws Exception {
            EmptyIterator it = new EmptyIterator();
            assertFalse(it.hasNext());
            // The test expects next on an empty iterator to give null with no exception.
            assertNull(it.next());

            // With 2, the lock is a single nested PoolHolder whose own lock is not a PoolHolder.
            PoolHolder outer = new PoolHolder(2);
            assertTrue(outer.lock instanceof PoolHolder);
            assertFalse(((PoolHolder) outer.lock).lock instanceof PoolHolder);

            List<String> ran = new ArrayList<>();
            // runAsync runs the job on a thread carrying the given name; the job records that
            // name.
            Thread t = IoUtil.runAsync("lib-test-job", () -> {
                ran.add(Thread.currentThread().getName());
                return null;
            });
            // Bounded wait; join also makes the worker's write to the list visible here.
            t.join(5000);
            assertEquals(List.of("lib-test-job"), ran);
        }
    }
}
