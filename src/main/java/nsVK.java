/*
 * Bridges native code to the VK SDK through opaque handles. The session, request, response, share
 * dialog and token objects handed out here come back as Object parameters, and each method casts
 * them to the type it expects, so a handle of the wrong kind fails with ClassCastException. Calls
 * that talk to VK return at once and report later through native callbacks: login state through
 * AuthorizeCallback, request results through RequestCallback and share outcomes through
 * ShareDialogCallback. A session must exist first, since its constructor initializes the SDK. A
 * request is then created, given parameters and sent, and its response is read through the
 * nsVKResponse accessors.
 */
import android.content.Intent;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.ideaworks3d.marmalade.LoaderActivitySlave;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class nsVK {

    private static final String TAG = "nsVK";

    public nsVK() {}

    /**
     * Ident must be the numeric VK application id; the session constructor parses it with
     * Integer.parseInt, which throws NumberFormatException otherwise.
     */
    public Object nsVKInit(String Ident) {
        Log.v(TAG, "nsVKInit");
        return new nsVKSession(Ident);
    }

    /**
     * Stops the token tracker, reports a logout through AuthorizeCallback and clears the session's
     * app id and scope.
     */
    public boolean nsVKTerminate(Object Session) {
        Log.v(TAG, "nsVKTerminate");
        nsVKSession aSession = (nsVKSession) Session;
        aSession.Terminate();
        return true;
    }

    /**
     * Access is a bit mask that VKScope turns into permission names; true is returned once the
     * flow starts, and the outcome arrives later through AuthorizeCallback.
     */
    public boolean nsVKSession_Authorize(Object Session, int Access, boolean Silent, boolean Force) {
        Log.v(TAG, "nsVKSession_Authorize");

        nsVKSession aSession = (nsVKSession) Session;
        ArrayList<String> vkPermissions = VKScope.parseVkPermissionsFromInteger(Access);

        // Sized to the list, so toArray fills this array rather than allocating another.
        String scope[] = new String[vkPermissions.size()];
        vkPermissions.toArray(scope);

        aSession.Authorize(scope, Silent, Force);
        return true;
    }

    public boolean nsVKSession_Logout(Object Session) {
        Log.v(TAG, "nsVKSession_Logout");

        nsVKSession aSession = (nsVKSession) Session;

        return aSession.Logout();
    }

    public boolean nsVKSession_LoggedIn(Object Session) {
        Log.v(TAG, "nsVKSession_LoggedIn");

        nsVKSession aSession = (nsVKSession) Session;

        return aSession.IsLoggedIn();
    }


    public Object nsVKSession_GetAccessToken(Object Session) {
        return VKSdk.getAccessToken();
    }

    public void nsVKSession_SetAccessToken(Object Session, Object AccessToken) {
        VKAccessToken aToken = (VKAccessToken) AccessToken;
        // The SDK reads its current token from where save() puts it, unless it already holds one.
        aToken.save();
    }

    public Object nsVKAccessToken_Load(String KeyValue) {
        // Reads back the "userId:accessToken" form that nsVKAccessToken_Save gives.
        HashMap<String, String> aParams = new HashMap<String, String>();
        // Splits at the first colon: "123:ab:c" gives user id "123" and token "ab:c"; with no
        // colon, indexOf returns -1 and substring(0, -1) throws.
        aParams.put(VKAccessToken.USER_ID, KeyValue.substring(0, KeyValue.indexOf(':')));
        aParams.put(VKAccessToken.ACCESS_TOKEN, KeyValue.substring(KeyValue.indexOf(':') + 1));
        return VKAccessToken.tokenFromParameters(aParams);
    }

    public String nsVKAccessToken_Save(Object AccessToken) {
        VKAccessToken aToken = (VKAccessToken) AccessToken;
        // Only the user id and token string are kept, so other token fields do not survive a round
        // trip through nsVKAccessToken_Load.
        return aToken.userId + ":" + aToken.accessToken;
    }

    public void nsVKAccessToken_Free(Object AccessToken) {
    }

    public Object nsVKShareDialog_Create(Object Session, String Lable, String Description, String Link, String Picture) {
        Log.d("nsVKShareDialog", "nsVKShareDialog_Create");
        // Picture is an address. The SDK attaches only bitmaps, so it stays unused.
        return new nsVKShareDialog(Lable, Description, Link);
    }

    /**
     * Leaves the dialog untouched and always returns 0.
     */
    public int nsVKShareDialog_Delete(Object Dialog) {
        Log.d("nsVKSHareDialog", "nsVKShareDialog_Delete");
        return 0;
    }

    public int nsVKShareDialog_Show(Object Dialog) {
        Log.d("nsVKShareDialog", "nsVKShareDialog_Show");
        nsVKShareDialog aDialog = (nsVKShareDialog) Dialog;
        aDialog.Show();
        return 0;
    }

    /**
     * Stays 0 until onVkShareError stores the SDK error code.
     */
    public int nsVKShareDialog_Error(Object Dialog) {
        Log.d("nsVKSHareDialog", "nsVKShareDialog_Error");
        nsVKShareDialog aDialog = (nsVKShareDialog) Dialog;
        return aDialog.mErrorCode;
    }

    /**
     * True only after onVkShareComplete; a cancel or an error leaves it false.
     */
    public boolean nsVKShareDialog_Complete(Object Dialog) {
        Log.d("nsVKSHareDialog", "nsVKShareDialog_Complete");
        nsVKShareDialog aDialog = (nsVKShareDialog) Dialog;
        return aDialog.mCompleted;
    }

    public Object nsVKRequest_Create(Object Session, String Path, String HttpMethod) {
        Log.v(TAG, "nsVKRequest_Create");

        nsVKSession aSession = (nsVKSession) Session;
        nsVKRequest nsrequest = new nsVKRequest(aSession, Path, HttpMethod);
        return nsrequest;

    }

    public boolean nsVKRequest_AddString(Object Request, String Key, String Value) {
        Log.v(TAG, "nsVKRequest_AddString");

        nsVKRequest aRequest = (nsVKRequest) Request;
        return aRequest.AddString(Key, Value);
    }

    public boolean nsVKRequest_AddNumber(Object Request, String Key, long Value) {
        Log.v(TAG, "nsVKRequest_AddNumber");

        nsVKRequest aRequest = (nsVKRequest) Request;
        return aRequest.AddNumber(Key, Value);
    }

    public boolean nsVKRequest_SetAttempts(Object Request, int Attempts) {
        Log.v(TAG, "nsVKRequest_SetAttempts");

        nsVKRequest aRequest = (nsVKRequest) Request;
        // Stored as the VKRequest's attempts count, which the SDK reads when the request executes.
        aRequest.SetAttempts(Attempts);

        return true;
    }

    /**
     * Returns true as soon as execution starts; the result comes through RequestCallback together
     * with a response handle.
     */
    public boolean nsVKRequest_Send(Object Request) {
        Log.v(TAG, "nsVKRequest_Send");

        nsVKRequest aRequest = (nsVKRequest) Request;
        return aRequest.Send();
    }

    /**
     * Cancels the request if it is still running and drops it, so a later Add, SetAttempts or Send
     * on this handle throws NullPointerException.
     */
    public boolean nsVKRequest_Delete(Object Request) {
        Log.v(TAG, "nsVKRequest_Delete");

        nsVKRequest aRequest = (nsVKRequest) Request;
        return aRequest.Delete();
    }


    /**
     * Null for a response built from an error; the error accessors hold the details then.
     */
    public String nsVKResponse_GetJson(Object Response) {
        Log.v(TAG, "nsVKResponse_GetJson");

        nsVKResponse aResponse = (nsVKResponse) Response;
        return aResponse.mJson;
    }

    public String nsVKResponse_ErrorString(Object Response) {
        Log.v(TAG, "nsVKResponse_ErrorString");

        nsVKResponse aResponse = (nsVKResponse) Response;
        return aResponse.mErrorMessage;
    }

    public int nsVKResponse_ErrorCode(Object Response) {
        Log.v(TAG, "nsVKResponse_ErrorCode");

        nsVKResponse aResponse = (nsVKResponse) Response;
        // 0 for a successful response, otherwise the SDK's error code.
        return aResponse.mErrorCode;
    }

    public boolean nsVKResponse_Delete(Object Response) {
        Log.v(TAG, "nsVKResponse_Delete");
        nsVKResponse aResponse = (nsVKResponse) Response;
        return aResponse.Delete();
    }

    public native void RequestCallback(Object Request, Object Response);

    public native void ShareDialogCallback(Object ShareDialog, boolean DidComplete);

    public native void AuthorizeCallback(Object Session, boolean MakeActive);

    public native void ReceiveKeyCallback(Object Session, String Keys);

    /**
     * One per nsVKInit call; its onActivityResult hands activity results to
     * VKSdk.onActivityResult, which is where the login screen's outcome is reported.
     */
    class nsVKSession extends LoaderActivitySlave {
        String m_AppId;
        String m_Scope[];

        nsVKSession(String Ident) {
            m_AppId = Ident;
            // Default scope, used by the token tracker if the token is lost before Authorize has
            // stored one.
            m_Scope = new String[]{VKScope.FRIENDS, VKScope.WALL, VKScope.PHOTOS, VKScope.GROUPS};
            vkAccessTokenTracker.startTracking();
            VKSdk.customInitialize(LoaderActivity.m_Activity, Integer.parseInt(m_AppId), null);
        }

        // re-authorize whenever the token is lost
        VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                // A change to a non-null token does nothing; only a lost token starts Authorize
                // again with the last stored scope.
                if (newToken == null) {
                    Authorize(m_Scope, false, false);
                }
            }
        };

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.i(TAG, "onActivityResult("+requestCode+", "+resultCode);
            VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    Log.i(TAG, "public void onResult(VKAccessToken res)");
                    becameAuthorized();
                }

                @Override
                public void onError(VKError error) {
                    Log.e(TAG, "public void onError(VKError error) "+ (error!=null? error.toString() : null));
                    // Only a user cancel reports a logout; other login errors are logged with no
                    // callback.
                    if (error.errorCode == VKError.VK_CANCELED) {
                        becameLoggedOut();
                    }
                }
            });
        }

        void Terminate() {
            // Stopped first, so token changes after this point no longer call Authorize.
            vkAccessTokenTracker.stopTracking();
            becameLoggedOut();
            m_AppId = null;
            m_Scope = null;
        }

        void Authorize(String request_permisions[], boolean ForceLogin, boolean FetchUserName) {
            Log.i(TAG, "Session.Authorize");
            // Stored so the token tracker re-authorizes with the most recently requested
            // permissions.
            m_Scope = request_permisions;

            // wakeUpSession restores a saved session, reporting Pending while it checks a saved token.
            // The login UI is shown only when neither LoggedIn nor Pending, and its result arrives
            // via onActivityResult.
            VKSdk.wakeUpSession(LoaderAPI.getActivity(), new VKCallback<VKSdk.LoginState>() {
                @Override
                public void onResult(VKSdk.LoginState res) {
                    Log.i(TAG, "Session:WakeUP status = " + res);
                    if (res == VKSdk.LoginState.LoggedIn) {
                        becameAuthorized();
                        Log.i(TAG, "Session.WakeUp VKSdk.authorize success");
                    }
                    else if (res != VKSdk.LoginState.Pending)
                    {
                        Log.i(TAG, "Session.Authorize VKSdk.authorize");
                        VKSdk.login(LoaderAPI.getActivity(), m_Scope);
                    }
                }

                @Override
                public void onError(VKError error) {
                    // Wake-up errors are only logged; no AuthorizeCallback follows.
                    Log.i(TAG, "Session.WakeUp VKSdk.authorize error");
                }
            });
        }

        boolean Logout() {
            Log.i(TAG, "Session.Logout");
            // Native code is told of the logout before the SDK clears its session.
            becameLoggedOut();
            VKSdk.logout();
            return true;
        }

        boolean IsLoggedIn() {
            return VKSdk.isLoggedIn();
        }


        public void becameAuthorized() {
            Log.i(TAG, "Session.becameAuthorized");
            // The session itself is the handle, the same object nsVKInit returned.
            AuthorizeCallback(this, true);
        }

        public void becameLoggedOut() {
            Log.i(TAG, "Session.becameLoggedOut");
            AuthorizeCallback(this, false);
        }
    }

    class nsVKShareDialog {
        VKShareDialogBuilder mBuilder;
        /**
         * Read by nsVKShareDialog_Complete; false until the share completes.
         */
        boolean mCompleted;
        /**
         * Read by nsVKShareDialog_Error; 0 until a share error is stored.
         */
        int mErrorCode;

        nsVKShareDialog(String Lable, String Description, String Link) {
            // Inside the listener, this is the listener itself. This keeps the handle native code
            // got from nsVKShareDialog_Create.
            final Object This = this;
            mBuilder = new VKShareDialogBuilder();
            mBuilder.setText(Description);
            mBuilder.setAttachmentLink(Lable, Link);
            mBuilder.setShareDialogListener(new VKShareDialogBuilder.VKShareDialogListener() {
                @Override
                public void onVkShareComplete(int postId) {
                    Log.i(TAG, "onVkShareComplete");
                    // Set before the callback, so nsVKShareDialog_Complete already returns true
                    // from inside it.
                    mCompleted = true;
                    ShareDialogCallback(This, true);
                }

                @Override
                public void onVkShareCancel() {
                    Log.i(TAG, "onVkShareCancel");
                    ShareDialogCallback(This, false);
                }

                @Override
                public void onVkShareError(VKError error) {
                    Log.e(TAG, "onVkShareError: #" + error.toString());
                    // Stored before the callback, so nsVKShareDialog_Error can read it from there.
                    mErrorCode = error.errorCode;
                    ShareDialogCallback(This, false);
                }
            });
        }

        public void Show() {
            // The SDK's dialog is a platform DialogFragment, shown on the activity's FragmentManager.
            mBuilder.show(LoaderAPI.getActivity().getFragmentManager(), "VK_SHARE_DIALOG");
        }
    }

    class nsVKResponse {
        String mJson;
        int mErrorCode;
        String mErrorMessage;
        String mErrorReason;

        /**
         * A success has error code 0 and empty error strings, with mJson holding the SDK's JSON as
         * text.
         */
        nsVKResponse(VKResponse Response) {
            mJson = Response.json.toString();
            mErrorCode = 0;
            mErrorMessage = "";
            mErrorReason = "";
        }

        /**
         * An error has a null mJson and copies the SDK error's code, message and reason.
         */
        nsVKResponse(VKError Error) {
            mJson = null;
            mErrorCode = Error.errorCode;
            mErrorMessage = Error.errorMessage;
            mErrorReason = Error.errorReason;
        }

        public boolean Delete()
        {
            return true;
        }
    }

    class nsVKRequest {
        VKRequest mRequest;
        nsVKResponse mResponse;

        nsVKRequest(nsVKSession Session, String Path, String HttpMethod) {
            // Path is passed to VKRequest as the API method name; parameters are added afterwards
            // through AddString and AddNumber.
            mRequest = new VKRequest(Path);
        }

        public boolean AddString(String Key, String Value) {
            mRequest.addExtraParameter(Key, Value);
            return true;
        }

        public boolean AddNumber(String Key, long Value) {
            mRequest.addExtraParameter(Key, Value);
            return true;
        }

        public void SetAttempts(int Attempts) {
            mRequest.attempts = Attempts;
        }

        public boolean Send() {
            // Inside the listener, this would be the listener, so This keeps the handle
            // nsVKRequest_Create returned for RequestCallback.
            final Object This = this;
            mRequest.executeWithListener
                    (
                            new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response)
                                {
                                    Log.i(TAG, "onComplete");

                                    // Kept in mResponse as well as passed to RequestCallback; a
                                    // later Send replaces it.
                                    mResponse = new nsVKResponse(response);
                                    RequestCallback(This, mResponse);
                                }
                                @Override
                                public void onError(VKError error)
                                {
                                    Log.e(TAG, "onError: #"+error.toString());

                                    mResponse = new nsVKResponse(error);
                                    RequestCallback(This, mResponse);
                                }
                            }
                    );
            return true;
        }

        public boolean Delete() {
            mRequest.cancel();
            mRequest = null;
            return true;
        }
    }
}
