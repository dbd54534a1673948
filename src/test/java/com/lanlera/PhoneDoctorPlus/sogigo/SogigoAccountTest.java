package com.lanlera.PhoneDoctorPlus.sogigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanlera.PhoneDoctorPlus.WebPagesTest.shown;
import static com.lanlera.PhoneDoctorPlus.WebPagesTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanlera.PhoneDoctorPlus.MainActivity;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Sign-in, registration, activation and a new password, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SogigoAccountTest {

    private ServiceStandIn server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = ServiceStandIn.start(0);
        System.setProperty("pdp.service", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("pdp.service");
        server.stop();
        // Sign-in sets this static flag to true; resetting it keeps that value out of any test
        // that runs later.
        MainActivity.isFromLoginActivity = false;
    }

    @Test
    public void signInNeedsBothFieldsAndARegisteredAccountGetsItsTokenStored() {
        SogigoLoginActivity login = Robolectric.buildActivity(SogigoLoginActivity.class).setup().get();
        // Both fields are still empty, so pressing sign-in must only show the incomplete-info
        // message.
        login.findViewById(2).performClick();
        assertTrue(shown(login, context.getString(R.string.LOCALIZE_SOGIGO_LOGIN_INFO_INCOMPLETE)));

        // the service offers Google: its button starts the Google sign-in; a cancelled one leaves the screen as it is
        waitFor(() -> login.findViewById(4) != null);
        login.findViewById(4).performClick();
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(35, google.requestCode);
        // A cancelled result with null data must leave the sign-in screen open.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());

        RESTHelper rest = new RESTHelper(context);
        rest.sogigoRegister("ann@mail.example", "secret1", "Ann");
        rest.sogigoUserActivate(server.activationCode("ann@mail.example"), "ann@mail.example");
        // edits walks the view tree in layout order, so index 0 is the email field and index 1 the
        // password field.
        List<EditText> fields = edits(login.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText("ann@mail.example");
        fields.get(1).setText("secret1");
        login.findViewById(2).performClick();
        waitFor(login::isFinishing);
        // A successful sign-in stores a non-empty token that getSogigoToken reads back from the
        // context.
        assertFalse(SogigoLoginActivity.getSogigoToken(context).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(MainActivity.isFromLoginActivity);
    }

    @Test
    public void registerWithUnlikePasswordsShowsTheMismatchAndLikeOnesGoToActivation() {
        SogigoRegisterActivity register = Robolectric.buildActivity(SogigoRegisterActivity.class).setup().get();
        // On this screen the fields come in the order name, email, password, confirmation.
        List<EditText> fields = edits(register.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText("Bob");
        fields.get(1).setText("bob@mail.example");
        fields.get(2).setText("secret1");
        fields.get(3).setText("secret2");
        register.findViewById(2).performClick();
        // The passwords differ, so the screen shows the mismatch message and makes no request.
        assertTrue(shown(register, context.getString(R.string.LOCALIZE_SOGIGO_REGISTER_PASSWORD_NOT_MATCH)));

        fields.get(3).setText("secret1");
        // Once the confirmation matches, the screen registers, finishes and starts activation for
        // the same address.
        register.findViewById(2).performClick();
        waitFor(register::isFinishing);
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(SogigoValidation.class.getName(), next.getComponent().getClassName());
        // The email travels to SogigoValidation in the EMAIL extra, the same extra the activation
        // test passes in by hand.
        assertEquals("bob@mail.example", next.getStringExtra("EMAIL"));
    }

    @Test
    public void aThreeDigitCodeShowsItsErrorAndResendStartsTheCountdown() {
        Intent intent = new Intent(context, SogigoValidation.class).putExtra("EMAIL", "cat@mail.example");
        SogigoValidation validation = Robolectric.buildActivity(SogigoValidation.class, intent).setup().get();
        edits(validation.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("123");
        validation.findViewById(2).performClick();
        // A three-digit code gets error message 2 from the screen.
        assertTrue(shown(validation, context.getString(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_2)));

        Button resend = validation.findViewById(4);
        resend.performClick();
        // Idling the main looper runs the countdown's first posted step, so the button shows
        // either (60s) or (59s), depending on whether a second has already ticked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString(), resend.getText().toString().matches("\\((60|59)s\\)"));
    }

    @Test
    public void forgotPasswordWithAnEmptyFieldShowsTheIncompleteMessage() {
        SogigoForgotPwActivity forgot = Robolectric.buildActivity(SogigoForgotPwActivity.class).setup().get();
        // On this screen the submit view has id 1, not the id 2 used by the other screens.
        forgot.findViewById(1).performClick();
        assertTrue(shown(forgot, context.getString(R.string.LOCALIZE_SOGIGO_LOGIN_INFO_INCOMPLETE)));
    }

    /**
     * Depth-first and parent before children, so the list follows the on-screen order; the same
     * list is filled and returned.
     */
    private static List<EditText> edits(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

}
