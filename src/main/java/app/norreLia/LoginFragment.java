/*
 * Signs the user in through an OpenID Connect authorization-code flow with AppAuth, then passes
 * the access token to norreLiaWebManager. The login button and every options-menu item call
 * doAuth, which launches the authorization activity with request code 9999. onActivityResult
 * exchanges the returned code for tokens and, on success, stores the access token in
 * AppDataManager.lastLoginName, shows a progress dialog and sends the post request. The name and
 * password fields are hidden, with only their hints localized.
 */
package app.norreLia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.norreLia.Common.norreLiaAppCompatTextView;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

public class LoginFragment extends BaseFragment {

    private ImageButton login_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initRootView(R.layout.login_view, inflater, container);
        setHasOptionsMenu(true);
        loginMessage = (norreLiaAppCompatTextView)findViewById(R.id.loginMessage);
        LoginName = (EditText)findViewById(R.id.loginname);
        LoginPassword = (EditText)findViewById(R.id.password);

        // lastLoginName holds whatever the token callback last saved, which is the access token
        // after a successful sign-in.
        LoginName.setText(AppDataManager.sharedManager().lastLoginName);

        updateTitle();

        LoginName.setVisibility(View.GONE);
        LoginPassword.setVisibility(View.GONE);

        login_btn = (ImageButton)findViewById(R.id.login_button);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAuth();
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Selecting any menu item starts authorization before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        doAuth();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9999 matches the request code doAuth uses; results with other codes are ignored here.
        if(requestCode== 9999) {
            AuthorizationService authService=new AuthorizationService(getActivity());
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            // A null response means no authorization code came back, so the LoginFail toast is
            // shown instead of a token exchange.
            if(resp!=null) {
                // The exchange runs asynchronously, so this service is disposed inside the
                // callback once the exchange completes rather than right away.
                authService.performTokenRequest(resp.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                        authService.dispose();
                        if(response!=null) {
                            String accessToken=response.accessToken;
                            String idToken=response.idToken;
                            // The access token is stored under lastLoginName and persisted by
                            // saveData before the web request starts.
                            AppDataManager.sharedManager().lastLoginName=accessToken;
                            AppDataManager.sharedManager().saveData();

                            norreLia.sharedMainActivity().showProgressDailog();
                            norreLiaWebManager.sharedManager().sendPostRequest(accessToken, "", getContext());
                        }
                        else {
                            Toast.makeText(getActivity(),getLocalizedString(R.string.LoginFail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else {
                authService.dispose();
                Toast.makeText(getActivity(),getLocalizedString(R.string.LoginFail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doAuth() {
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(AppDefine.EDCITY_LOGIN_AUTHORIZE),
                Uri.parse(AppDefine.EDCITY_LOGIN_ACCESSTOKEN)
        );
        // Requests the "code" response type with the openid and profile scopes; the redirect URI
        // must match the one the provider expects for this client ID.
        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                serviceConfiguration,AppDefine.EDCITY_LOGIN_CLIENTID,"code",
                Uri.parse(AppDefine.EDCITY_LOGIN_RETURN_URI))
                .setScopes("openid","profile").build();
        AuthorizationService authorizationService = new AuthorizationService(getActivity());
        Intent intent = authorizationService.getAuthorizationRequestIntent(authRequest);
        startActivityForResult(intent, 9999);
        // The intent is already built, so this service can be released; onActivityResult creates
        // its own service for the token exchange.
        authorizationService.dispose();
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        this.title = getLocalizedString(R.string.ReadSavedRecords);
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        updateTitle();
        // Uses views found in onCreateView, so it needs the fragment's view to exist first.
        loginMessage.setText(getLocalizedString(R.string.ReadSavedRecordsPrompt));
        LoginName.setHint(getLocalizedString(R.string.Username));
        LoginPassword.setHint(getLocalizedString(R.string.Password));

        if (loginItem != null) {
            loginItem.setTitle(getLocalizedString(R.string.Login));
        }
        // English uses login_button; every other language uses the Chinese image.
        if (language == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
            login_btn.setImageResource(R.drawable.login_button);
        } else {
            login_btn.setImageResource(R.drawable.login_button_chi);
        }
    }

    private MenuItem loginItem;
    EditText LoginName;
    EditText LoginPassword;
    TextView loginMessage;
}
