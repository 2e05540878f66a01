/*
 * Runs the sign-in page of the start screen. One inflated view holds five panels: welcome, login,
 * sign-up, referral code and password reset. Each display method shows one panel, hides the other
 * four, records it in displayed and turns paging on the host StartActivity on or off. Email login,
 * email sign-up and Facebook sign-in each POST to the server through Volley under one shared
 * progress dialog; on success they build a Sesion, save the encrypted credential, call App.login
 * and set method_wait. registrarPushid then sends the push id, possibly after waiting for
 * onGcmidResponse, and afterPushregister uses method_wait to open the next activity or the
 * referral panel.
 */
package org.ixdelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ixdelor.gcm.IGetGcmidResult;
import org.ixdelor.model.Usuario;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.util.CryptoLocal;
import org.ixdelor.util.EmailValidator;
import org.ixdelor.util.Sesion;
import org.ixdelor.util.Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IGetGcmidResult so the GCM manager can call onGcmidResponse when obtenerGCMID returns
 * false; the login and sign-up flows then resume from registrarPushid at that later point.
 */
public class LauncherSigninFragment extends Fragment implements IGetGcmidResult{

    private static final String TAG = "LauncherSigninFragment";
    /**
     * Root of the inflated layout, through which every panel switch and button lookup goes, so
     * none of the display, validation or request methods can run before onCreateView has set it.
     */
    private ViewGroup view;
    /**
     * Panel currently on screen, one of the DISPLAY_ constants, written by each display method and
     * read back by the host through getDisplayed; it starts as the welcome panel.
     */
    private int displayed = DISPLAY_INGRESA;
    /**
     * Each DISPLAY_ value pairs with one layout: INGRESA with ingresa_lyt, SIGNIN with login_lyt,
     * REGISTER with register_1_lyt, REFERENTE with register_2_lyt and FORGOT with forgot_lyt.
     */
    public static final int DISPLAY_INGRESA = 1;
    public static final int DISPLAY_SIGNIN = 2;
    public static final int DISPLAY_REGISTER = 3;
    public static final int DISPLAY_REFERENTE = 4;
    public static final int DISPLAY_FORGOT = 5;
    /**
     * Shortest accepted password. The button checks compare the raw length against it, while
     * validateSignup compares the trimmed length, so "ab  " (raw length 4) enables the sign-up
     * button but is then rejected with a toast because its trimmed length is 2.
     */
    public static final int MIN_PASSWRD_LENGTH = 4;
    /**
     * Values stored in method_wait, telling afterPushregister whether to leave for the next
     * activity (METHOD_LOGIN) or to show the referral panel (METHOD_SIGNUP).
     */
    public static final int METHOD_LOGIN = 1;
    public static final int METHOD_SIGNUP = 2;
    public static final int METHOD_FACEBOOK = 3;

    private EditText login_email_txt, login_password_txt;
    private EditText regist_name_txt, regist_email_txt, regist_password_txt;
    private EditText refer_codigo_txt;
    private EditText forgot_email_txt;
    private TextView terminos_txt;
    /**
     * Single dialog shared by every request; showProgresDialog reuses it while it is showing, so
     * overlapping calls change its message instead of stacking a second dialog.
     */
    private ProgressDialog progres_dialog;

    /**
     * Created in onCreateView and fed by facebookCallBack; it routes the login activity result to
     * the callback registered on LoginManager.
     */
    private CallbackManager callbackManager;
    /**
     * Set just before obtenerGCMID in each success handler, so afterPushregister, which may only
     * run after the asynchronous onGcmidResponse, still knows which flow finished. It is 0 until
     * the first success, and 0 matches no case in afterPushregister.
     */
    private int method_wait;

    /**
     * Retaining the instance keeps fields such as displayed, method_wait and progres_dialog across
     * configuration changes, while onCreateView still runs again and rebinds every view, watcher
     * and listener.
     */
    public static LauncherSigninFragment newInstance() {
        LauncherSigninFragment f = new LauncherSigninFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFLATE THE LAYOUT RESOURCE
        view = (ViewGroup) inflater.inflate(R.layout.slider_signin, container, false);

        // Every input is looked up once here, and the validation and request methods read these
        // fields directly instead of searching the view again.
        login_email_txt = (EditText) view.findViewById(R.id.login_email_txt);
        login_password_txt = (EditText) view.findViewById(R.id.login_password_txt);
        regist_name_txt = (EditText) view.findViewById(R.id.regist_name_txt);
        regist_email_txt = (EditText) view.findViewById(R.id.regist_email_txt);
        regist_password_txt = (EditText) view.findViewById(R.id.regist_password_txt);
        refer_codigo_txt = (EditText) view.findViewById(R.id.refer_codigo_txt);
        forgot_email_txt = (EditText) view.findViewById(R.id.forgot_email_txt);
        terminos_txt = (TextView) view.findViewById(R.id.terminos_txt);

        // INIT FACEBOOK
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        // The SDK is initialized just above, before this callback manager is created and the
        // LoginManager callback is registered on it.
        callbackManager = CallbackManager.Factory.create();

        // This callback fires only after the host passes its activity result to facebookCallBack.
        // On success the access token is stored in the app session first, because getFacebookData
        // reads it back from there; cancel and error just show a toast.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Facebook callback: succes");
                ((App)getActivity().getApplicationContext()).getSesion().setFacebook_token(loginResult.getAccessToken());
                getFacebookData();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook callback: cancel");
                mostrarMensajeError("La peticion de facebook ha sido cancelada");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "Facebook callback: error");
                mostrarMensajeError("Hubo un error al conectarse con facebook");
            }
        });

        // The text is parsed as HTML so the two anchors become links, and the movement method set
        // on the next line is what makes them respond to taps.
        terminos_txt.setText(Html.fromHtml("Al registrarme acepto los <a href=\"https://app.example/condiciones\" style=\"color : #26BFCA; text-decoration: none\">Términos y Condiciones del contrato</a> y <a href=\"https://app.example/privacidad\" style=\"color : #26BFCA; text-decoration: none\">Políticas de Privacidad</a>"));
        terminos_txt.setMovementMethod(LinkMovementMethod.getInstance());
        // The name field gets Util.newOnlytextFilter with a form-feed argument plus a 20-character
        // cap, and the password a 10-character cap, so together with validateSignup a sign-up
        // password is between 4 and 10 characters long.
        regist_name_txt.setFilters(new InputFilter[]{Util.newOnlytextFilter(new char[]{'\f'}), new InputFilter.LengthFilter(20)});
        regist_password_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        // Each watcher uses only afterTextChanged to re-run the matching button check, so the
        // enabled state follows every edit, including programmatic setText calls such as the one
        // in displayForgot.
        login_email_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSigninbutton();
            }
        });

        login_password_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSigninbutton();
            }
        });

        forgot_email_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateForgotbutton();
            }
        });

        // The three sign-up fields share validateSignupbutton, since the button needs all of them
        // filled before it is enabled.
        regist_name_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSignupbutton();
            }
        });

        regist_email_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSignupbutton();
            }
        });

        regist_password_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateSignupbutton();
            }
        });

        ((ImageView)view.findViewById(R.id.logo_img)).setImageBitmap(
                ((App)getActivity().getApplicationContext()).getBm_manager().getBitMapByResId(getActivity().getResources(), R.drawable.ic_ixdelor_white));

        // The two welcome buttons only switch panels; requests are started by the buttons inside
        // each panel.
        view.findViewById(R.id.signin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayLogin();
            }
        });

        view.findViewById(R.id.signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySignup();
            }
        });

        view.findViewById(R.id.login_forgot_pwd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayForgot();
            }
        });

        // The button is enabled only once validateSigninbutton passes, and validateSignin repeats
        // an emptiness check before login runs.
        view.findViewById(R.id.login_signin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateSignin()) {
                    login();
                }
            }
        });

        // forgot runs with no further check; the button is enabled only while the reset email
        // field holds non-blank text.
        view.findViewById(R.id.forgot_restablecer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgot();
            }
        });

        // validateSignup shows its own toast on failure, so a rejected form simply stays on the
        // panel.
        view.findViewById(R.id.register_signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateSignup())
                    register();
            }
        });

        // With a non-blank code the referral is sent to the server; with a blank one the step is
        // skipped, the profile screen opens flagged as the first activity, and the host is
        // finished so back does not return here.
        view.findViewById(R.id.refer_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateRefer())
                    refer();
                else {
                    Intent i = new Intent(getActivity(), Register3Activity.class);
                    i.putExtra(Register3Activity.PARAM_FIRST_ACTIVITY, true);
                    getActivity().startActivity(i);
                    getActivity().finish();
                }
            }
        });

        // Asks for the public_profile and email read permissions; the result comes back through
        // facebookCallBack to the callback registered above.
        view.findViewById(R.id.facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
            }
        });


        ((ActionBarActivity)getActivity()).setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // Watchers fire only on edits, so the three buttons are set once here to match whatever
        // the fields hold when the view is built.
        validateSigninbutton();
        validateSignupbutton();
        validateForgotbutton();

        return view;
    }

    /**
     * Returns to the welcome panel: closes the keyboard, hides the toolbar and calls
     * enableSliderPaging and enableOmitir with true on the host, which must be a StartActivity
     * because of the casts.
     */
    public void displayIngresa() {
        Util.closeKeyboard(getActivity(), login_email_txt);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        view.findViewById(R.id.ingresa_lyt).setVisibility(View.VISIBLE);
        view.findViewById(R.id.login_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_1_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_2_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.forgot_lyt).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.toolbar_title)).setText("");
        toolbar.setVisibility(View.GONE);
        displayed = DISPLAY_INGRESA;
        ((StartActivity)getActivity()).enableSliderPaging(true);
        ((StartActivity)getActivity()).enableOmitir(true);
    }

    /**
     * Shows the login panel with its toolbar title and turns host paging and enableOmitir off
     * while the form is open; the other form panels follow the same pattern.
     */
    public void displayLogin() {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        view.findViewById(R.id.login_lyt).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ingresa_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_1_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_2_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.forgot_lyt).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.toolbar_title)).setText("Inicia sesión");
        toolbar.setVisibility(View.VISIBLE);
        displayed = DISPLAY_SIGNIN;
        ((StartActivity)getActivity()).enableSliderPaging(false);
        ((StartActivity)getActivity()).enableOmitir(false);

        // The keyboard is opened 200 ms after the switch, through a Handler bound to the calling
        // thread's looper, rather than in the same pass as the visibility changes.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.openKeyboard(getActivity(), login_email_txt);
            }
        }, 200);
    }

    /**
     * Shows the reset panel and focuses its email field after the same 200 ms delay.
     */
    public void displayForgot() {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        view.findViewById(R.id.forgot_lyt).setVisibility(View.VISIBLE);
        view.findViewById(R.id.login_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.ingresa_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_1_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_2_lyt).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.toolbar_title)).setText("Restablecer contraseña");
        toolbar.setVisibility(View.VISIBLE);
        displayed = DISPLAY_FORGOT;
        ((StartActivity)getActivity()).enableSliderPaging(false);
        ((StartActivity)getActivity()).enableOmitir(false);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.openKeyboard(getActivity(), forgot_email_txt);
            }
        }, 200);

        // Prefills the reset form with whatever is typed in the login email, or clears it; either
        // setText call fires the watcher, so the reset button's state is refreshed too.
        if (!login_email_txt.getText().toString().isEmpty())
            forgot_email_txt.setText(login_email_txt.getText().toString());
        else
            forgot_email_txt.setText("");
    }

    /**
     * Opens the first sign-up panel and later focuses the name field; the referral panel on
     * register_2_lyt follows only after a sign-up succeeds.
     */
    public void displaySignup() {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        view.findViewById(R.id.register_1_lyt).setVisibility(View.VISIBLE);
        view.findViewById(R.id.login_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.ingresa_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.register_2_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.forgot_lyt).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.toolbar_title)).setText("Regístrate");
        toolbar.setVisibility(View.VISIBLE);
        displayed = DISPLAY_REGISTER;
        ((StartActivity)getActivity()).enableSliderPaging(false);
        ((StartActivity)getActivity()).enableOmitir(false);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.openKeyboard(getActivity(), regist_name_txt);
            }
        }, 200);
    }

    /**
     * Within this class it is called only from afterPushregister after a sign-up, so a session
     * with a user already exists when refer reads it.
     */
    public void displayReferente() {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        view.findViewById(R.id.register_2_lyt).setVisibility(View.VISIBLE);
        view.findViewById(R.id.register_1_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.login_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.ingresa_lyt).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.forgot_lyt).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.toolbar_title)).setText("Referente");
        // The toolbar is hidden on this panel as on the welcome one, so the title set above is not
        // seen.
        toolbar.setVisibility(View.GONE);
        displayed = DISPLAY_REFERENTE;
        ((StartActivity)getActivity()).enableSliderPaging(false);
        ((StartActivity)getActivity()).enableOmitir(false);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.openKeyboard(getActivity(), refer_codigo_txt);
            }
        }, 200);
    }

    /**
     * Example: email "a@b" with password " ab " enables the button, since the trimmed password is
     * non-empty and the raw length 4 meets MIN_PASSWRD_LENGTH; password "abc" leaves it disabled
     * with the greyed background.
     */
    public void validateSigninbutton() {
        if (!login_email_txt.getText().toString().trim().isEmpty() && !login_password_txt.getText().toString().trim().isEmpty() && login_password_txt.getText().toString().length() >= MIN_PASSWRD_LENGTH) {
            view.findViewById(R.id.login_signin_btn).setBackgroundResource(R.drawable.button_aqua);
            view.findViewById(R.id.login_signin_btn).setEnabled(true);
        }
        else {
            view.findViewById(R.id.login_signin_btn).setBackgroundResource(R.drawable.button_aqua_disabled);
            view.findViewById(R.id.login_signin_btn).setEnabled(false);
        }
    }

    /**
     * Only blankness is checked; no address format check is made before forgot sends the value.
     */
    public void validateForgotbutton() {
        if (!forgot_email_txt.getText().toString().trim().isEmpty()) {
            view.findViewById(R.id.forgot_restablecer_btn).setBackgroundResource(R.drawable.button_aqua);
            view.findViewById(R.id.forgot_restablecer_btn).setEnabled(true);
        }
        else {
            view.findViewById(R.id.forgot_restablecer_btn).setBackgroundResource(R.drawable.button_aqua_disabled);
            view.findViewById(R.id.forgot_restablecer_btn).setEnabled(false);
        }
    }

    /**
     * Unlike the name and email, the password is not trimmed here, so four spaces enable the
     * button; validateSignup then rejects them because it trims before measuring.
     */
    public void validateSignupbutton() {
        if (!regist_name_txt.getText().toString().trim().isEmpty() && !regist_email_txt.getText().toString().trim().isEmpty() && !regist_password_txt.getText().toString().isEmpty() && regist_password_txt.getText().toString().length() >= MIN_PASSWRD_LENGTH) {
            view.findViewById(R.id.register_signup_btn).setBackgroundResource(R.drawable.button_aqua);
            view.findViewById(R.id.register_signup_btn).setEnabled(true);
        }
        else {
            view.findViewById(R.id.register_signup_btn).setBackgroundResource(R.drawable.button_aqua_disabled);
            view.findViewById(R.id.register_signup_btn).setEnabled(false);
        }
    }

    /**
     * Returns false and shows a toast when either login field is empty, and true otherwise.
     */
    public boolean validateSignin() {
        boolean res = true;
        String error = "";
        if (login_email_txt.getText().toString() == null || login_email_txt.getText().toString().isEmpty() || login_password_txt.getText().toString() == null || login_password_txt.getText().toString().isEmpty()) {
            error = "Debe rellenar los campos!";
            res = false;
        }
        if (!res)
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        return res;
    }

    /**
     * The password goes through Util.getMd5 once and is kept final because the response handler
     * builds the stored credential from the same value.
     */
    public void login() {
        final String pwd = Util.getMd5(login_password_txt.getText().toString());
        try {
            showProgresDialog(getResources().getString(R.string.mensaje_cargando));
            Map<String, String> m_params = new HashMap<String, String>();
            // crd is the encrypted token from the trimmed email and that password; fe_update
            // carries the app's catalog update stamp as a decimal string, or an empty string when
            // none is stored.
            m_params.put("crd", new CryptoLocal(getActivity()).encrypt(Util.generateToken(login_email_txt.getText().toString().trim(), pwd, null)));
            Long fe_upd_cat = ((App)getActivity().getApplicationContext()).getFeupdateCatalogo();
            m_params.put("fe_update", fe_upd_cat != null ? ""+fe_upd_cat : "");

            JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/login", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject meta = response.getJSONObject("meta");
                                // Expected reply: meta.ok, an optional meta.message, and on
                                // success res.usuario with an optional res.catalogo. A missing key
                                // throws and is reported with the default error by the catch
                                // below.
                                if (meta.getBoolean("ok")) {
                                    // A catalogo object in the reply is passed to
                                    // App.updateCatalog before the session is set up.
                                    if (response.getJSONObject("res").has("catalogo"))
                                        ((App)getActivity().getApplicationContext()).updateCatalog(response.getJSONObject("res").getJSONObject("catalogo"));

                                    JSONObject j_usu = response.getJSONObject("res").getJSONObject("usuario");
                                    Sesion s = new Sesion();
                                    Usuario u = new Usuario(j_usu);
                                    s.setUsuario(u);

                                    CryptoLocal crypto = new CryptoLocal(getActivity());
                                    // The stored credential is rebuilt from the email field's text
                                    // at response time and the saved password value, then saved
                                    // through the persistence manager and put on the new Sesion
                                    // before App.login.
                                    String crd = crypto.encrypt(Util.generateToken(login_email_txt.getText().toString().trim(), pwd, null));

                                    ((App)getActivity().getApplicationContext()).getPer_manager().saveAuthData(getActivity(), crd);
                                    s.setToken(crd);
                                    ((App)getActivity().getApplicationContext()).login(s);

                                    // method_wait must be set before obtenerGCMID: when that
                                    // returns false the handler returns here and the flow resumes
                                    // in onGcmidResponse, which depends on it. The early return
                                    // also skips the dismiss at the end, leaving the dialog up
                                    // until registrarPushid closes it.
                                    method_wait = METHOD_LOGIN;
                                    if (!((App)getActivity().getApplicationContext()).getGc_manager().obtenerGCMID(LauncherSigninFragment.this))
                                        return;

                                    registrarPushid();

                                } else if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    // A non-empty server message is shown as sent; with none, the
                                    // generic error string is used.
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                            // Reached on every path through the handler except the early return
                            // above, so the dialog closes after success, a refused login or a
                            // parse error.
                            dismisProgresDialog();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With no networkResponse, meaning no reply reached the app, or when
                            // RequestUtil.validateErrorResponse returns false, the no-service
                            // message is shown; when it returns true nothing more is shown here.
                            dismisProgresDialog();
                            if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            }
                        }
                    });
            ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
        } catch (Exception ex) {
            // Catches exceptions thrown while building or queuing the request, such as from
            // encrypt or generateToken, and reports the default error.
            Log.e(TAG, "Error iniciando sesion", ex);
            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
        }
    }

    /**
     * Posts the reset email, untrimmed, to user/forgot; on success it returns to the welcome panel
     * and tells the user a reset mail was sent.
     */
    public void forgot() {
        try {
            Map<String, String> m_params = new HashMap<String, String>();
            m_params.put("email", forgot_email_txt.getText().toString());

            showProgresDialog(getResources().getString(R.string.mensaje_cargando));

            JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/forgot", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Here the dialog closes before parsing, so every outcome of the
                                // reply ends with it closed.
                                dismisProgresDialog();
                                JSONObject meta = response.getJSONObject("meta");
                                if (meta.getBoolean("ok")) {
                                    displayIngresa();
                                    Toast.makeText(getActivity(), "Te hemos enviado un correo electrónico para restablecer tu conraseña", Toast.LENGTH_LONG).show();

                                } else if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismisProgresDialog();
                            if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            }
                        }
                    });
            ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
        }
    }

    /**
     * Fetches the profile for the token stored by the LoginManager callback and hands id, name and
     * optional email to registerFacebook, passing null for the picture, location and update stamp.
     */
    public void getFacebookData() {
        showProgresDialog(getResources().getString(R.string.mensaje_cargando));
        GraphRequest request = GraphRequest.newMeRequest(((App)getActivity().getApplicationContext()).getSesion().getFacebook_token(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                dismisProgresDialog();
                // A null object means the request failed; the response's error, when present, is
                // logged with its exception.
                if (object != null) {
                    try {
                        Log.d(TAG, "Data del facebook: " + object.toString());
                        // The id string is parsed to a long, and a missing email becomes null,
                        // which in registerFacebook keeps the reply on the login path.
                        registerFacebook(Long.parseLong(object.getString("id")), object.getString("name"), object.has("email") ? object.getString("email") : null, null, null, null);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error al procesar datos de facebook", ex);
                    }
                } else {
                    mostrarMensajeError("Hubo un error al conectarse con facebook");
                    if (response.getError() != null)
                        Log.e(TAG, "Error al traer data de facebook", response.getError().getException());
                    else
                        Log.e(TAG, "Error al traer data de facebook");
                }
            }
        });
        Bundle parameters = new Bundle();
        // Graph fields requested for the current user; only id, name and email are read in the
        // callback above.
        parameters.putString("fields", "id,name,email,updated_time,location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Checks in order and stops at the first failure: blank fields, then EmailValidator on the
     * trimmed email, then the trimmed password length; for example a password " ab " passes the
     * first two checks and fails only the last.
     */
    public boolean validateSignup() {
        boolean res = false;
        String error = "";
        if (regist_email_txt.getText().toString() == null || regist_email_txt.getText().toString().trim().isEmpty() || regist_password_txt.getText().toString() == null || regist_password_txt.getText().toString().trim().isEmpty() || regist_name_txt.getText().toString() == null || regist_name_txt.getText().toString().trim().isEmpty()) {
            error = "Debe rellenar los campos!";
        } else if (!(EmailValidator.validate(regist_email_txt.getText().toString().trim()))) {
            error = "El email no es valido";
        } else if (!(regist_password_txt.getText().toString().trim().length() >= MIN_PASSWRD_LENGTH)) {
            error = "La contraseña debe tener al menos " + MIN_PASSWRD_LENGTH + " caracteres";
        } else res = true;
        if (!res)
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        return res;
    }

    /**
     * Sends the raw name as no_usuari and the same kind of crd as login, built from the trimmed
     * email and the password passed through Util.getMd5.
     */
    public void register() {
        try {
            Map<String, String> m_params = new HashMap<String, String>();
            m_params.put("no_usuari", regist_name_txt.getText().toString());
            m_params.put("crd", new CryptoLocal(getActivity()).encrypt(Util.generateToken(regist_email_txt.getText().toString().trim(), Util.getMd5(regist_password_txt.getText().toString()), null)));
            Long fe_upd_cat = ((App)getActivity().getApplicationContext()).getFeupdateCatalogo();
            m_params.put("fe_update", fe_upd_cat != null ? ""+fe_upd_cat : "");

            showProgresDialog(getResources().getString(R.string.mensaje_cargando));
            JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/registrar", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject meta = response.getJSONObject("meta");
                                if (meta.getBoolean("ok")) {
                                    if (response.getJSONObject("res").has("catalogo"))
                                        ((App)getActivity().getApplicationContext()).updateCatalog(response.getJSONObject("res").getJSONObject("catalogo"));
                                    JSONObject j_usu = response.getJSONObject("res").getJSONObject("usuario");
                                    Sesion s = new Sesion();
                                    // Only co_usuari is taken from the reply; the name and email
                                    // of the local Usuario come from the form fields as they read
                                    // at response time.
                                    Usuario u = new Usuario();
                                    u.setCo_usuari(j_usu.getInt("co_usuari"));
                                    u.setNo_person(regist_name_txt.getText().toString());
                                    u.setNo_corper(regist_email_txt.getText().toString());
                                    s.setUsuario(u);

                                    CryptoLocal crypto = new CryptoLocal(getActivity());
                                    String crd = crypto.encrypt(Util.generateToken(regist_email_txt.getText().toString().trim(), Util.getMd5(regist_password_txt.getText().toString()), null));

                                    ((App)getActivity().getApplicationContext()).getPer_manager().saveAuthData(getActivity(), crd);
                                    s.setToken(crd);
                                    ((App)getActivity().getApplicationContext()).login(s);

                                    // METHOD_SIGNUP makes afterPushregister show the referral
                                    // panel instead of leaving the screen.
                                    method_wait = METHOD_SIGNUP;
                                    if (!((App)getActivity().getApplicationContext()).getGc_manager().obtenerGCMID(LauncherSigninFragment.this))
                                        return;

                                    registrarPushid();

                                } else if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                            dismisProgresDialog();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismisProgresDialog();
                            if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            }
                        }
                    });
            ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error registrado", ex);
            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
        }
    }

    /**
     * Every optional value is sent as an empty string when null, except no_person, which is put as
     * given; the catalog stamp goes under fe_updcat here rather than fe_update.
     */
    public void registerFacebook(Long fb_usuari, String no_person, String no_correo, Integer co_fotper, String no_ubicac, Long fb_update) {
        try {
            // Final copies let the anonymous response handler read the arguments.
            final Long f_fb_usuari = fb_usuari;
            final String f_no_person = no_person;
            final String f_no_correo = no_correo;
            Map<String, String> m_params = new HashMap<String, String>();
            m_params.put("fb_usuari", fb_usuari != null ? ""+fb_usuari : "");
            m_params.put("no_person", no_person);
            m_params.put("no_correo", no_correo != null ? no_correo : "");
            m_params.put("co_fotper", co_fotper != null ? ""+co_fotper : "");
            m_params.put("no_ubicac", no_ubicac != null ? no_ubicac : "");
            m_params.put("fb_update", fb_update != null ? ""+fb_update : "");
            Long fe_upd_cat = ((App)getActivity().getApplicationContext()).getFeupdateCatalogo();
            m_params.put("fe_updcat", fe_upd_cat != null ? ""+fe_upd_cat : "");

            showProgresDialog(getResources().getString(R.string.mensaje_cargando));
            JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/register/facebook", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject meta = response.getJSONObject("meta");
                                // Same reply shape and error branches as login and register; only
                                // the way the user is built differs.
                                if (meta.getBoolean("ok")) {
                                    if (response.getJSONObject("res").has("catalogo"))
                                        ((App)getActivity().getApplicationContext()).updateCatalog(response.getJSONObject("res").getJSONObject("catalogo"));
                                    JSONObject j_usu = response.getJSONObject("res").getJSONObject("usuario");

                                    // A reply of at most four user fields together with a
                                    // non-empty email counts as a new account. Example:
                                    // {co_usuari: 7} with an email present gives registro true and
                                    // the referral step; a fuller user object, or any reply when
                                    // the email was null, builds the user from JSON and takes the
                                    // login path.
                                    boolean registro = j_usu.length() <= 4 && f_no_correo != null && !f_no_correo.isEmpty();

                                    Sesion s = new Sesion();
                                    if (registro) {
                                        Usuario u = new Usuario();
                                        u.setCo_usuari(j_usu.getInt("co_usuari"));
                                        u.setNo_person(f_no_person);
                                        u.setNo_corper(f_no_correo);
                                        u.setFb_usuari(f_fb_usuari);
                                        s.setUsuario(u);
                                    }
                                    else {
                                        Usuario u = new Usuario(j_usu);
                                        s.setUsuario(u);
                                        u.setFb_usuari(f_fb_usuari);
                                    }

                                    CryptoLocal crypto = new CryptoLocal(getActivity());
                                    // The credential is built from the Facebook id alone, with
                                    // email and password passed as null.
                                    String crd = crypto.encrypt(Util.generateToken(null, null, f_fb_usuari));

                                    ((App)getActivity().getApplicationContext()).getPer_manager().saveAuthData(getActivity(), crd);
                                    s.setToken(crd);
                                    ((App)getActivity().getApplicationContext()).login(s);

                                    // registro decides which branch afterPushregister takes once
                                    // the push id step finishes.
                                    if (registro)
                                        method_wait = METHOD_SIGNUP;
                                    else
                                        method_wait = METHOD_LOGIN;

                                    if (!((App)getActivity().getApplicationContext()).getGc_manager().obtenerGCMID(LauncherSigninFragment.this))
                                        return;

                                    registrarPushid();

                                } else if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                            dismisProgresDialog();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismisProgresDialog();
                            if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            }
                        }
                    });
            ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error registrado", ex);
            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
        }
    }

    /**
     * True when the code holds non-blank text; the button handler treats false as skipping the
     * referral step.
     */
    public boolean validateRefer() {
        return !(refer_codigo_txt.getText().toString() == null || refer_codigo_txt.getText().toString().trim().isEmpty());
    }

    /**
     * Needs a session user, which register or registerFacebook put in place through App.login
     * before the referral panel appeared. Sends that user's co_usuari with the trimmed code; on
     * success it opens the profile screen and finishes the host, on failure it stays so another
     * code can be entered.
     */
    public void refer() {
        Map<String, String> m_params = new HashMap<String, String>();
        m_params.put("co_usuari", ""+((App)getActivity().getApplicationContext()).getSesion().getUsuario().getCo_usuari());
        m_params.put("co_usuref", refer_codigo_txt.getText().toString().trim());

        showProgresDialog(getResources().getString(R.string.mensaje_cargando));
        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/registerref", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // As in forgot, the dialog closes before the reply is parsed.
                            dismisProgresDialog();
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getBoolean("ok")) {
                                Intent i = new Intent(getActivity(), Register3Activity.class);
                                i.putExtra(Register3Activity.PARAM_FIRST_ACTIVITY, true);
                                getActivity().startActivity(i);
                                getActivity().finish();

                            } else if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                mostrarMensajeError(meta.getString("message"));
                            } else {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismisProgresDialog();
                        if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, getActivity())) {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                        }
                    }
                });
        ((App)getActivity().getApplicationContext()).addToRequestQueue(request, null);
    }

    /**
     * Shared last step of all three sign-in flows, called directly or from onGcmidResponse.
     * Without a registration id the server call is skipped and the flow moves straight on;
     * otherwise the id is posted with the session user's co_usuari.
     */
    public void registrarPushid() {
        if (((App)getActivity().getApplicationContext()).getGc_manager().getRegid() == null) {
            afterPushregister();
            dismisProgresDialog();
        }
        else {
            Map<String, String> m_params = new HashMap<String, String>();
            m_params.put("co_usuari", "" + ((App) getActivity().getApplicationContext()).getSesion().getUsuario().getCo_usuari());
            m_params.put("id_pushid", ((App) getActivity().getApplicationContext()).getGc_manager().getRegid() != null ? ((App) getActivity().getApplicationContext()).getGc_manager().getRegid() : "");

            showProgresDialog(getResources().getString(R.string.mensaje_cargando));
            JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "push/register", Request.Method.POST, Request.Priority.IMMEDIATE, getActivity(), m_params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                dismisProgresDialog();
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                            }
                            // Success and failure both continue to afterPushregister, so a failed
                            // push registration does not stop the user from entering.
                            afterPushregister();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismisProgresDialog();
                            afterPushregister();
                        }
                    });
            ((App) getActivity().getApplicationContext()).addToRequestQueue(request, null);
        }
    }

    /**
     * Routes on method_wait. For METHOD_LOGIN the user's getIl_ediper flag picks
     * Register3Activity, flagged as the first activity, over FeedActivity, and the host is
     * finished; METHOD_SIGNUP shows the referral panel and keeps the host. Any other value does
     * nothing.
     */
    private void afterPushregister() {
        Intent i;
        switch (method_wait) {
            case METHOD_LOGIN:
                if (((App)getActivity().getApplicationContext()).getSesion().getUsuario().getIl_ediper()) {
                    i = new Intent(getActivity(), Register3Activity.class);
                    i.putExtra(Register3Activity.PARAM_FIRST_ACTIVITY, true);
                }
                else
                    i = new Intent(getActivity(), FeedActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();
                break;
            case METHOD_SIGNUP:
                displayReferente();
                break;
        }
    }

    // HELPERS
    public void mostrarMensajeError(String men) {
        Toast.makeText(getActivity(), men, Toast.LENGTH_LONG).show();
    }

    /**
     * Lets the host know which panel is open, as one of the DISPLAY_ constants.
     */
    public int getDisplayed() {
        return displayed;
    }

    /**
     * The host activity must pass its onActivityResult here; without it the LoginManager callback
     * registered in onCreateView never fires. callbackManager exists only once onCreateView has
     * run.
     */
    public void facebookCallBack(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Facebookcallback");
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Facebookcallback finish");
    }


    /**
     * Called back through IGetGcmidResult after obtenerGCMID returned false; method_wait, set
     * before that call, decides what afterPushregister does next.
     */
    @Override
    public void onGcmidResponse() {
        registrarPushid();
    }

    /**
     * Updates the message of a dialog that is already showing; otherwise opens a new indeterminate
     * one with an empty title that the user cannot cancel.
     */
    private void showProgresDialog(String s) {
        if (progres_dialog != null && progres_dialog.isShowing())
            progres_dialog.setMessage(s);
        else
            progres_dialog = ProgressDialog.show(getActivity(), "", s, true, false);
    }
    /**
     * Does nothing when no dialog is showing, so a flow can call it more than once on one path.
     */
    private void dismisProgresDialog() {
        if (progres_dialog != null && progres_dialog.isShowing())
            progres_dialog.dismiss();
    }
}
