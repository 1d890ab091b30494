/*
 * Robolectric tests of small helpers: Predicate classes and the PredicateUtils combinators, throw
 * helpers whose messages are joined from their arguments, list, executor and resource utilities, a
 * ViewModel factory bridge, and VaultCipher working with PasscodeManager. The VaultCipher test is
 * the only one that installs process-wide state, the keystore provider, and it removes it in
 * finally. Most predicate tests pass a plain string or an Android value and check only accept or
 * reject, so they also record which inputs each predicate turns down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.core.util.Predicate;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InvalidObjectException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * TRUE accepts everything; FALSE is a predicate the tests show rejecting the string "x", so
     * combinations of the two have known outcomes.
     */
    static final Predicate<Object> TRUE = new AllowAllPredicate();
    static final Predicate<Object> FALSE = new ObjectSanitizerPredicate();

    // Predicates and their combinators

    @Test
    public void andOrNegateCombine() {
        assertTrue(TRUE.and(TRUE).test("x"));
        assertFalse(TRUE.and(FALSE).test("x"));
        assertFalse(FALSE.and(TRUE).test("x"));
        assertTrue(FALSE.or(TRUE).test("x"));
        assertTrue(TRUE.or(FALSE).test("x"));
        assertFalse(FALSE.or(FALSE).test("x"));
        assertFalse(TRUE.negate().test("x"));
        // Three negations of a rejecting predicate accept: false, true, false, true.
        assertTrue(FALSE.negate().negate().negate().test("x"));
        // and/or of the conjunctive and disjunctive predicates themselves
        assertFalse(TRUE.and(TRUE).and(FALSE).test("x"));
        assertTrue(FALSE.or(FALSE).or(TRUE).test("x"));
        // The static forms give the same results as the instance methods.
        assertTrue(PredicateUtils.orPredicate(FALSE, TRUE).test("x"));
        assertFalse(PredicateUtils.andPredicate(TRUE, FALSE).test("x"));
        // The lambda only builds the predicate, so the null is rejected when it is built, not when
        // it is tested.
        assertThrows(NullPointerException.class, () -> PredicateUtils.andPredicate(TRUE, null));
    }

    @Test
    public void andShortCircuits() {
        AtomicInteger asked = new AtomicInteger();
        // Counts every time it is asked; the count staying 0 proves that testAnd stops at a false
        // first operand and testOr at a true one.
        Predicate counting = new ClipItemPredicate(item -> asked.incrementAndGet() > 0);
        assertFalse(PredicateUtils.testAnd(FALSE, counting, null));
        assertTrue(PredicateUtils.testOr(TRUE, counting, null));
        assertEquals(0, asked.get());
    }

    @Test
    public void equalityPredicates() {
        // isEqualTo handles null on either side without throwing: null equals only null.
        assertTrue(PredicateUtils.isEqualTo(null).test(null));
        assertFalse(PredicateUtils.isEqualTo(null).test("a"));
        assertTrue(PredicateUtils.isEqualTo("a").test("a"));
        assertFalse(PredicateUtils.isEqualTo("a").test(null));
        assertTrue(new StringEqualsPredicate("x").test("x"));
        // Two "or"-joined equality checks still reject a third value.
        assertFalse(new StringEqualsPredicate("x").or(new StringEqualsPredicate("y")).test("z"));
        ComponentName c = new ComponentName("com.a", "com.a.Main");
        assertTrue(new ComponentEqualsPredicate(c).test(new ComponentName("com.a", "com.a.Main")));
        // A null component is rejected, not passed to equals.
        assertFalse(new ComponentEqualsPredicate(c).test(null));
        // IsNullPredicate accepts null, so its negation rejects it.
        assertFalse(PredicateUtils.not(new IsNullPredicate()).test(null));
    }

    @Test
    public void intentSanitizerChecks() {
        Uri files = Uri.parse("content://com.evdavan.app.files/camera/a.jpg");
        assertTrue(new UriSanitizerPredicate("com.evdavan.app.files").test(files));
        // An authority that is only a prefix of the URI's is rejected, so the whole authority must
        // match.
        assertFalse(new UriSanitizerPredicate("com.evdavan.app").test(files));
        assertTrue(new UriHostPredicate("com.evdavan.app.files").test(files));
        assertFalse(new UriHostPredicate("evil").test(files));
        assertTrue(new UriSanitizerStringPredicate("com.evdavan.app.files").test(files));
        // UriHostPredicate casts its input, so a String makes it throw instead of returning false;
        // ClassSanitizerPredicate below checks the type first and rejects such input.
        assertThrows(ClassCastException.class, () -> new UriHostPredicate("a").test("content://a"));

        ComponentName component = new ComponentName("com.evdavan.app", "com.evdavan.app.MainActivity");
        assertTrue(new ComponentSanitizerPredicate("com.evdavan.app").test(component));
        assertFalse(new ComponentSanitizerPredicate("com.other").test(component));
        assertTrue(new ComponentAllowedPredicate().test(component));
        assertFalse(new NoComponentPredicate().test(component));

        Predicate<Object> uris = new ClassSanitizerPredicate(Uri.class, new UriSanitizerPredicate("com.evdavan.app.files"));
        assertTrue(uris.test(files));
        // A String holding the same URI text fails the Uri class check.
        assertFalse(uris.test("content://com.evdavan.app.files/x"));
        assertFalse(uris.test(Uri.parse("content://other/x")));

        // Each of these rejects the sample input given, including the accepted files URI for the
        // last two.
        assertFalse(new ClipDataSanitizerPredicate().test(ClipData.newPlainText("a", "b")));
        assertFalse(new ExtraNamePredicate().test("android.intent.extra.TEXT"));
        assertFalse(new StringSanitizerPredicate().test("android.intent.action.VIEW"));
        assertFalse(new StringPredicate().test("a"));
        assertFalse(new StringPredicate().test(null));
        assertFalse(new NoUriPredicate().test(files));
        assertFalse(new UriValidPredicate().test(files));
    }

    // Throw helpers, list, executor and resource helpers

    static void expect(Class<? extends Throwable> type, String message, ThrowingRunnable call) {
        // Asserts the exact message; a null expected message means the exception must carry none.
        Throwable thrown = assertThrows(type, call);
        assertEquals(message, thrown.getMessage());
    }

    @Test
    public void throwHelpersBuildTheirMessages() {
        expect(IllegalArgumentException.class, "bad", () -> ArgumentThrower.throwInvalidArgument("bad"));
        expect(IllegalArgumentException.class, null, () -> MessagelessArgumentThrower.throwIllegalArgument("x"));
        // Parts are joined in order with no separator: "m", 1, "v", 2 and '!' give "m1v2!", the
        // char added as a character, not its code.
        expect(IllegalArgumentException.class, "m1v2!", () -> FormattedThrower.throwFormatted("m", 1, "v", 2, '!'));
        // This helper adds a trailing period: "i" and 3 give "i3.".
        expect(IllegalArgumentException.class, "i3.", () -> IndexedArgumentThrower.throwInvalidArgument("i", 3));
        expect(IllegalArgumentException.class, "v-4", () -> IntArgumentThrower.throwInvalidArgument("v", -4));
        expect(InvalidObjectException.class, "o7.", () -> InvalidObjectThrower.throwInvalidObject("o", 7));
        expect(IllegalArgumentException.class, "l9d", () -> LongArgumentThrower.throwInvalidArgument("l", 9L, "d"));
        expect(NoSuchElementException.class, "nab", () -> NoSuchElementThrower.throwNoSuchElement("n", "a", "b"));
        // A null part prints as "null".
        expect(IllegalStateException.class, "snull", () -> StateThrower.throwIllegalState("s", null));
        expect(IllegalArgumentException.class, "p5.", () -> PeriodThrower.throwWithPeriod("p", 5));
        expect(UnsupportedOperationException.class, "no", () -> UnsupportedThrower.fail("no"));
        expect(IndexOutOfBoundsException.class, "Index 5, size 3.",
                () -> IndexCheckFailure.throwIndexOutOfBounds("Index ", 5, ", size ", 3, "."));
        // The builder's text comes first: "3" + " is less than minimum " + 4 + "." gives the
        // message.
        expect(IllegalArgumentException.class, "3 is less than minimum 4.",
                () -> MinimumFailure.throwBelowMinimum(new StringBuilder("3"), 4));
        expect(FileNotFoundException.class, "missing /a", () -> FileNotFoundFailure.throwFileNotFound("missing ", "/a"));
        expect(RejectedExecutionException.class, "nullx", () -> RejectedExecutionFailure.throwRejectedExecution(null, "x"));
        expect(IllegalStateException.class, "no Downloads entry", () -> StateFailure.throwIllegalState("no Downloads entry"));
        Exception cause = new Exception("c");
        // The message is joined from the parts and the exception is kept as the cause.
        Throwable wrapped = assertThrows(RuntimeException.class, () -> RuntimeFailure.throwRuntime("a", 1, "b", cause));
        assertEquals("a1b", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
        // A checked exception is wrapped in a RuntimeException, with the original as its cause.
        assertSame(cause, assertThrows(RuntimeException.class, () -> UncheckedThrower.rethrowUnchecked(cause)).getCause());
        assertThrows(NoSuchElementException.class, EmptyElementFailure::throwNoSuchElement);
    }

    @Test
    public void listExecutorAndResourceHelpers() throws Exception {
        Object[] items = {"a", "b"};
        // The list is a copy: changing the array afterwards leaves it as "a", "b"; it rejects
        // adding and rejects null elements.
        List copy = ListUtils.unmodifiableList(items);
        items[0] = "z";
        assertEquals(Arrays.asList("a", "b"), copy);
        assertThrows(UnsupportedOperationException.class, () -> copy.add("c"));
        assertThrows(NullPointerException.class, () -> ListUtils.unmodifiableList(new Object[]{"a", null}));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        AtomicBoolean ran = new AtomicBoolean();
        executor.execute(() -> ran.set(true));
        // Right after release returns the executor is terminated and the task has run, so release
        // shuts it down and waits.
        ResourceReleaser.release(executor);
        assertTrue(executor.isTerminated());
        assertTrue(ran.get());

        AtomicBoolean closed = new AtomicBoolean();
        ResourceReleaser.release((Closeable) () -> closed.set(true));
        assertTrue(closed.get());
        // Anything that is neither an executor nor a Closeable is refused.
        assertThrows(IllegalArgumentException.class, () -> ResourceReleaser.release("not a resource"));
        // close()'s checked exception comes through unwrapped
        assertThrows(java.io.IOException.class,
                () -> ResourceReleaser.release((Closeable) () -> { throw new java.io.IOException("x"); }));
    }

    @Test
    public void viewModelFactoryHandsOnItsExtras() {
        AtomicReference<CreationExtras> seen = new AtomicReference<>();
        MutableCreationExtras extras = new MutableCreationExtras();
        // The initializer records the extras it receives, so assertSame proves the factory passes
        // on the same object rather than a copy.
        ViewModelInitializer<ViewModel> initializer = new ViewModelInitializer<>(ViewModel.class, given -> {
            seen.set(given);
            return new ViewModel() { };
        });
        ViewModelFactories.createWithExtras(ViewModelFactories.factoryFrom(initializer), ViewModel.class, extras);
        assertSame(extras, seen.get());
    }

    // VaultCipher

    @Test
    public void vaultCipherWrapsWithTheDeviceKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PasscodeManager.prefs(context);
        // Without a keystore the passcode is stored plain, and wrapped once one is there
        PasscodeManager.setPasscode(context, "1234");
        assertFalse(VaultCipher.isEncrypted(prefs.getString(PasscodeManager.KEY_SALT, null)));
        AndroidKeyStoreProvider.install();
        try {
            // The first verify after the keystore appears also re-stores the hash encrypted; only
            // the hash is asserted at this point.
            assertTrue(PasscodeManager.verifyPasscode(context, "1234"));
            assertTrue(VaultCipher.isEncrypted(prefs.getString(PasscodeManager.KEY_HASH, null)));

            String stored = VaultCipher.encrypt("0123456789");
            assertTrue(stored.startsWith(VaultCipher.PREFIX));
            // 55 characters are the 3-character prefix and 52 Base64 characters, which is 39 bytes
            // for a 10-byte plaintext.
            assertEquals(55, stored.length());
            // Encrypting the same text twice gives different output, so each call is randomized.
            assertNotEquals(stored, VaultCipher.encrypt("0123456789"));
            assertEquals("0123456789", VaultCipher.decrypt(stored));
            assertNull(VaultCipher.encrypt(null));
            // Text without the prefix passes through decrypt unchanged, so values stored plain
            // before the keystore stay readable.
            assertEquals("plain", VaultCipher.decrypt("plain"));
            byte[] changed = Base64.decode(stored.substring(3), Base64.NO_WRAP);
            // Flipping one bit inside the payload makes decrypt return null rather than throw or
            // give altered text.
            changed[20] ^= 1;
            assertNull(VaultCipher.decrypt("v1:" + Base64.encodeToString(changed, Base64.NO_WRAP)));

            // With the key present, a new passcode stores both salt and hash encrypted.
            PasscodeManager.setPasscode(context, "5678");
            assertTrue(VaultCipher.isEncrypted(prefs.getString(PasscodeManager.KEY_SALT, null)));
            assertTrue(VaultCipher.isEncrypted(prefs.getString(PasscodeManager.KEY_HASH, null)));
            assertFalse(PasscodeManager.verifyPasscode(context, "1234"));
            assertTrue(PasscodeManager.verifyPasscode(context, "5678"));

            // A deleted key: what it wrapped no longer opens
            KeyStore keys = KeyStore.getInstance(VaultCipher.ANDROID_KEYSTORE);
            keys.load(null);
            keys.deleteEntry(VaultCipher.KEY_ALIAS);
            // Once the key is gone, decrypt returns null and verification fails instead of
            // throwing.
            assertNull(VaultCipher.decrypt(stored));
            assertFalse(PasscodeManager.verifyPasscode(context, "5678"));
        } finally {
            AndroidKeyStoreProvider.uninstall();
        }
    }
}
