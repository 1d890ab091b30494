/*
 * Runs a small state machine over step: STEP_VERIFY checks the stored passcode or a biometric,
 * STEP_NEW takes a new one, and STEP_CONFIRM must match it. submit advances the steps, showStep
 * redraws the title, message and field for the current step, and refreshLockout keeps a
 * once-a-second countdown while verification is locked out. Every path that succeeds ends in
 * finishWith(RESULT_OK); leaving any other way gives the caller the default RESULT_CANCELED.
 */
package com.evdavan.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.PasscodeManager;

/**
 * The passcode screen. Without data it unlocks the app; with a dadras-app://lock link it sets a
 * new passcode (entered twice) and the lock settings, or with off=1 turns the lock off after an
 * unlock. Built in code over the splash backdrop, like the app's other screens.
 */
public final class UnlockActivity extends Activity {
    public static final int STEP_VERIFY = 0;
    public static final int STEP_NEW = 1;
    public static final int STEP_CONFIRM = 2;

    /**
     * Runs only the lockout countdown ticks; every refresh and onDestroy clear it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ThemePalette theme;
    public TextView titleView;
    public TextView messageView;
    public EditText field;
    /**
     * The intent's data: null for a plain unlock, else the lock link whose off, minutes and
     * biometric parameters steer the flow.
     */
    public Uri settingsLink;
    public int step;
    /**
     * The first entry of a new passcode, held until STEP_CONFIRM compares the second entry with
     * it.
     */
    public String newPasscode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = ThemePalette.load(this);
        MainActivity.setupWindow(getWindow());
        settingsLink = getIntent().getData();
        // step is chosen before the views are built because showStep at the end reads it; with no
        // passcode stored the screen starts at choosing one.
        step = PasscodeManager.hasPasscode(this) ? STEP_VERIFY : STEP_NEW;

        final FrameLayout root = (FrameLayout) SplashViews.createBackdrop(this, theme);
        final LinearLayout ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL);
        ui.setGravity(Gravity.CENTER);
        final int p = Ui.dpToPx(this, 32.0F);
        ui.setPadding(p, p, p, p);
        titleView = Ui.createTextView(this, "", 20.0F, Ui.FontWeight.BOLD, theme.ink);
        messageView = Ui.createTextView(this, "", 14.0F, Ui.FontWeight.REGULAR, theme.muted);
        messageView.setPadding(0, Ui.dpToPx(this, 12.0F), 0, Ui.dpToPx(this, 16.0F));
        field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setGravity(Gravity.CENTER);
        field.setTextColor(theme.ink);
        final TextView button = Ui.createTextView(this, "تأیید", 15.0F, Ui.FontWeight.BOLD, theme.primary);
        final int bp = Ui.dpToPx(this, 12.0F);
        button.setPadding(bp * 2, bp, bp * 2, bp);
        button.setOnClickListener(v -> submit(field.getText().toString()));
        ui.addView(titleView);
        ui.addView(messageView);
        ui.addView(field, new LinearLayout.LayoutParams(Ui.dpToPx(this, 200.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
        ui.addView(button);
        // The fingerprint button and the immediate prompt exist only when a stored passcode is
        // being verified and biometrics are turned on.
        if (step == STEP_VERIFY && PasscodeManager.isBiometricEnabled(this)) {
            final TextView biometric = Ui.createTextView(this, "اثر انگشت", 15.0F, Ui.FontWeight.BOLD, theme.primary);
            biometric.setPadding(bp * 2, bp, bp * 2, bp);
            biometric.setOnClickListener(v -> showBiometricPrompt());
            ui.addView(biometric);
            showBiometricPrompt();
        }
        root.addView(ui, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Runs after setContentView, so the title, an empty message and the lockout state land on
        // the views now shown.
        showStep(null);
    }

    public final boolean isTurningOff() {
        return settingsLink != null && "1".equals(settingsLink.getQueryParameter("off"));
    }

    public final void showStep(final String message) {
        titleView.setText(step == STEP_VERIFY ? "رمز دادرس را وارد کنید"
                : step == STEP_NEW ? "رمز تازه را وارد کنید" : "رمز تازه را دوباره وارد کنید");
        messageView.setText(message == null ? "" : message);
        field.setText("");
        refreshLockout();
    }

    /** While a lockout runs, input is refused and the seconds left are shown, once a second. */
    public final void refreshLockout() {
        // Clearing pending ticks first keeps a single countdown running however often this is
        // called.
        handler.removeCallbacksAndMessages(null);
        // Only verification is ever locked out; the set-up steps always get 0 and an enabled
        // field.
        final long remaining = step == STEP_VERIFY ? PasscodeManager.getRemainingLockoutMillis(this) : 0L;
        // The countdown ends: its last message goes with it
        if (remaining <= 0L && !field.isEnabled()) messageView.setText("");
        field.setEnabled(remaining <= 0L);
        if (remaining <= 0L) return;
        // Seconds round up: 1500 ms left shows 2, 1000 ms shows 1, and 1 ms still shows 1.
        messageView.setText(AppWidgetHelper.toPersianDigits((remaining + 999L) / 1000L)
                + " ثانیه دیگر دوباره تلاش کنید");
        // The next tick comes after a second, or sooner when less is left: with 1500 ms it reruns
        // at 1000 ms, then 500 ms later the field is enabled and the message cleared.
        handler.postDelayed(this::refreshLockout, Math.min(remaining, 1000L));
    }

    public final void submit(final String code) {
        if (step == STEP_VERIFY) {
            // A submit during a lockout only refreshes the countdown; the passcode is not checked.
            if (PasscodeManager.getRemainingLockoutMillis(this) > 0L) {
                refreshLockout();
            } else if (PasscodeManager.verifyPasscode(this, code)) {
                onVerified();
            } else {
                // If the failed try started a lockout, refreshLockout inside showStep replaces
                // this message with the countdown.
                showStep("رمز درست نیست");
            }
        } else if (step == STEP_NEW) {
            // The whole entry must be ASCII digits, at least MIN_PASSCODE_LENGTH of them.
            if (code.length() < PasscodeManager.MIN_PASSCODE_LENGTH || !code.matches("[0-9]+")) {
                showStep("رمز دست\u200cکم " + AppWidgetHelper.toPersianDigits(PasscodeManager.MIN_PASSCODE_LENGTH) + " رقم است");
                return;
            }
            newPasscode = code;
            step = STEP_CONFIRM;
            showStep(null);
        } else if (code.equals(newPasscode)) {
            // Reached in STEP_CONFIRM with a matching entry: the passcode is stored before the
            // link's settings are applied.
            PasscodeManager.setPasscode(this, code);
            applySettings();
            finishWith(RESULT_OK);
        } else {
            // A mismatch starts over at STEP_NEW instead of asking for the confirmation again.
            step = STEP_NEW;
            showStep("دو رمز یکی نیستند");
        }
    }

    public final void onVerified() {
        // Shared by passcode and biometric success: a plain unlock finishes, off=1 clears the
        // passcode, and any other lock link moves on to choosing a new passcode.
        if (settingsLink == null) {
            finishWith(RESULT_OK);
        } else if (isTurningOff()) {
            PasscodeManager.clearPasscode(this);
            finishWith(RESULT_OK);
        } else {
            step = STEP_NEW;
            showStep(null);
        }
    }

    /** The link's minutes (one of AUTO_LOCK_OPTIONS) and biometric (1/0). */
    public final void applySettings() {
        final String minutes = settingsLink.getQueryParameter("minutes");
        // Only a minutes value equal to one of AUTO_LOCK_OPTIONS is stored; anything else, or
        // none, leaves the setting unchanged.
        for (final int option : PasscodeManager.AUTO_LOCK_OPTIONS) {
            if (String.valueOf(option).equals(minutes)) PasscodeManager.setAutoLockMinutes(this, option);
        }
        final String biometric = settingsLink.getQueryParameter("biometric");
        // biometric changes only when the link carries it; any value other than 1 turns it off.
        if (biometric != null) PasscodeManager.setBiometricEnabled(this, "1".equals(biometric));
    }

    public final void showBiometricPrompt() {
        // BiometricPrompt exists from API 28; earlier, the passcode field is the only way in.
        if (Build.VERSION.SDK_INT < 28) return;
        try {
            // The negative button only closes the prompt, and only success is acted on; errors and
            // failed matches leave the passcode screen as it is.
            new BiometricPrompt.Builder(this)
                    .setTitle("باز کردن دادرس")
                    .setNegativeButton("رمز", getMainExecutor(), (DialogInterface d, int w) -> { })
                    .build()
                    .authenticate(new CancellationSignal(), getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                                    onVerified();
                                }
                            });
        } catch (final RuntimeException ignored) {
            // no biometric prompt here; the passcode still works
        }
    }

    public final void finishWith(final int resultCode) {
        // setResult must come before finish for the code to reach the activity that started this
        // one.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onDestroy() {
        // Keeps a countdown tick from running after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
