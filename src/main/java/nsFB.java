/*
 * Bridges native callers to the Facebook Android SDK for login, app-event logging, Graph API
 * requests and game request dialogs. Native code holds the returned Java objects as opaque handles
 * (the session, Bundle dictionaries, requests and responses) and passes them back, and each public
 * method casts its handle and forwards to the matching inner class. nsFBInit must run first, since
 * it initializes the SDK and creates the session and the event logger. A request is created, given
 * a response with nsFBRequest_CreateResponse, then sent. Results arrive asynchronously through the
 * three native callback methods, and the filled nsFBResponse is then read with the nsFBResponse_*
 * methods.
 */
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.ideaworks3d.marmalade.LoaderActivitySlave;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class nsFB
{
	private static final String TAG = "nsFB";

	/**
	 * Created in nsFBInit; the event-logging methods dereference it, so they need nsFBInit to have
	 * run.
	 */
	private AppEventsLogger _logger = null;
	/**
	 * Session made by nsFBInit. nsFBGameRequest_Create and nsFBGameRequest_Delete register and
	 * unregister through this field, not through the session handle they are given. nsFBTerminate
	 * sets it to null.
	 */
	private nsFBSession _session = null;

	//
	// PUBLIC API

	// init a new object
	public Object nsFBInit()
	{
		Log.i(TAG, "nsFB nsFBInit");

		// The SDK is initialized before the session is built, because the nsFBSession constructor
		// gets the shared LoginManager and registers callbacks on it.
		FacebookSdk.sdkInitialize( LoaderActivity.m_Activity );
		_session = new nsFBSession();

		_logger = AppEventsLogger.newLogger( LoaderActivity.m_Activity );
		
		// Reports an app activation to app events, once for each nsFBInit call.
		AppEventsLogger.activateApp( LoaderActivity.m_Activity );

		// Native code passes this handle as objSession to every session, request and game request
		// call.
		return _session;
	}

	// destroy an init'ed object
	public int nsFBTerminate( Object objObj )
	{
		Log.i(TAG, "nsFB nsFBTerminate");

		// The field is cleared before the handle is terminated. The handle still refers to the
		// session, so terminate runs on it normally.
		_session = null;

		nsFBSession session = (nsFBSession)objObj;
		// If a login is still awaiting its result, terminate sends a failed authorize callback, so
		// native code is not left waiting.
		session.terminate();

		return 0;
	}

	//
	// ADVANCED EVENTS

	public void nsFBLogCustom( String name, float value, Object bundle )
	{
		Log.i(TAG, "nsFB nsFBLogCustom");

		// A zero value selects the overloads that carry no value. For example, ("level_up", 0,
		// null) logs only the name, while ("level_up", 2.5f, null) logs the name with 2.5.
		if ( bundle == null )
		{
			if ( value == 0 )
				_logger.logEvent( name );
			else
				_logger.logEvent( name, value );
		}
		else
		{
			if ( value == 0 )
				_logger.logEvent( name, (Bundle)bundle );
			else
				_logger.logEvent( name, value, (Bundle)bundle );
		}
	}

	public void nsFBLogPurchased( float amount, String currencyCode, Object bundle )
	{
		Log.i(TAG, "nsFB nsFBLogPurchased");

		if ( bundle == null )
		{
			// BigDecimal.valueOf takes a double, so the float is widened first and 0.99f is logged
			// as 0.9900000095367432. Currency.getInstance throws for a code that is not a valid
			// ISO 4217 code.
			_logger.logPurchase( BigDecimal.valueOf( amount ), Currency.getInstance( currencyCode ) );
		}
		else
		{
			_logger.logPurchase( BigDecimal.valueOf( amount ), Currency.getInstance( currencyCode ), (Bundle)bundle );
		}
	}	

	//
	// DICT

	public static Object nsFBDictKV_Create()
	{
		Log.i(TAG, "nsFB nsFBDictKV_Create");

		// Dictionaries are plain Bundles. Native code fills them with the AddX methods and passes
		// them as event parameters, Graph request parameters or game request data.
		return new Bundle();
	}

	public static void nsFBDictKV_AddString( Object objObj, String key, String value )
	{
		Log.i(TAG, "nsFB nsFBDictKV_AddString");

		Bundle obj = (Bundle)objObj;
		// putString replaces any value already stored under the same key.
		obj.putString( key, value );
	}

	public static void nsFBDictKV_AddNumber( Object objObj, String key, int value )
	{
		Log.i(TAG, "nsFB nsFBDictKV_AddNumber");

		Bundle obj = (Bundle)objObj;
		obj.putInt( key, value );
	}

	public static void nsFBDictKV_AddDict( Object objObj, String key, Object objChild )
	{
		Log.i(TAG, "nsFB nsFBDictKV_AddDict");

		Bundle obj = (Bundle)objObj;
		Bundle child = (Bundle)objChild;

		// A nested dictionary lets a single key carry a list, as the game request reads for
		// "recipients" and "suggestions".
		obj.putBundle( key, child );
	}

	public static int nsFBDictKV_Free( Object objObj )
	{
		Log.i(TAG, "nsFB nsFBDictKV_Free");

		// Nothing is released here. The Bundle becomes collectable once no Java object refers to
		// it.
		return 0;
	}

	//
    // SESSION

	public int nsFBSession_Authorize( Object objSession, String[] permissions, int loginBehavior )
	{
		Log.i(TAG, "nsFB nsFBSession_Authorize");

		nsFBSession session = (nsFBSession)objSession;
		// The behavior is set on the shared LoginManager, so it also applies to later reauthorize
		// calls that do not set it again.
		session.setLoginBehavior( loginBehavior );

		// authorizeRead always returns true, so this always returns 0. Success or failure of the
		// login arrives later through nativeAuthorizeCallback.
		return session.authorizeRead( permissions ) ? 0 : 1;
	}

	public int nsFBSession_ReauthorizeWithReadPermissions( Object objSession, String[] permissions )
	{
		Log.i(TAG, "nsFB nsFBSession_ReauthorizeWithReadPermissions");

		nsFBSession session = (nsFBSession)objSession;

		return session.authorizeRead( permissions ) ? 0 : 1;
	}

	public int nsFBSession_ReauthorizeWithPublishPermissions( Object objSession, String[] permissions, int defaultAudience )
	{
		Log.i(TAG, "nsFB nsFBSession_ReauthorizeWithPublishPermissions");

		nsFBSession session = (nsFBSession)objSession;
		// The audience is set on the shared LoginManager before the publish login begins, and it
		// stays set for later logins.
		session.setDefaultAudience( defaultAudience );

		return session.authorizePublish( permissions ) ? 0 : 1;
	}

	public int nsFBSession_Logout( Object objSession )
	{
		Log.i(TAG, "nsFB nsFBSession_Logout");

		nsFBSession session = (nsFBSession)objSession;
		session.logOut();

		return 0;
	}

	public boolean nsFBSession_LoggedIn( Object objSession )
	{
		Log.i(TAG, "nsFB nsFBSession_LoggedIn");

		nsFBSession session = (nsFBSession)objSession;
		// Checks the SDK-wide current token, so the answer is the same for any session handle.
		return session.isCurrentAccessTokenActive();
	}

	public String[] nsFBSession_GetPermissions( Object objSession )
	{
		Log.i(TAG, "nsFB nsFBSession_GetPermissions");

		nsFBSession session = (nsFBSession)objSession;
		return session.getPermissions();
	}

	public String nsFBSession_SaveAccessToken( Object objSession )
	{
		Log.i(TAG, "nsFB nsFBSession_SaveAccessToken");

		nsFBSession session = (nsFBSession)objSession;
		// Returns null when there is no current token or when it has expired.
		return session.getAccessTokenString();
	}

	//
	// REQUESTS

	public Object nsFBRequest_WithGraphPath( Object objSession, String graphPath, String httpMethod )
	{
		Log.i(TAG, "nsFB nsFBRequest_WithGraphPath");

		nsFBSession session = (nsFBSession)objSession;
		// The request captures the current access token now. A login that completes between create
		// and send does not change the token this request uses.
		return new nsFBRequest( session, graphPath, httpMethod );
	}

	public int nsFBRequest_Send( Object objRequest, Object objParams )
	{
		Log.i(TAG, "nsFB nsFBRequest_Send");

		nsFBRequest request = (nsFBRequest)objRequest;
		// objParams may be null. nsFBRequest_CreateResponse must have been called first, because
		// the completion callback writes into that response.
		request.send( (Bundle)objParams );

		return 0;
	}

	public int nsFBRequest_Delete( Object objRequest )
	{
		Log.i(TAG, "nsFB nsFBRequest_Delete");

		// Nothing is released on the Java side.
		return 0;
	}

	public Object nsFBRequest_CreateResponse( Object objRequest )
	{
		Log.i(TAG, "nsFB nsFBRequest_CreateResponse");

		nsFBRequestBase requestBase = (nsFBRequestBase)objRequest;
		// Works for both nsFBRequest and nsFBGameRequest because both extend nsFBRequestBase.
		// Calling it again replaces the response that later callbacks will fill.
		return requestBase.createResponse();
	}

	public Object nsFBGameRequest_Create( Object objSession, int actionType, int filters )
	{
		Log.i(TAG, "nsFB nsFBGameRequest_Create");

		nsFBSession session = (nsFBSession)objSession;

		nsFBGameRequest request = new nsFBGameRequest( session, actionType, filters );
		// Registering means the session's onResume force-cancels this request if it has not yet
		// reported a result.
		_session.registerGameRequest( request );

		return request;
	}

	public int nsFBGameRequest_Send( Object objRequest, Object objParams )
	{
		Log.i(TAG, "nsFB nsFBGameRequest_Send");

		nsFBGameRequest request = (nsFBGameRequest)objRequest;
		// objParams must be non-null, because show reads its keys directly.
		request.show( (Bundle)objParams );

		return 0;
	}

	public int nsFBGameRequest_Delete( Object objRequest )
	{
		Log.i(TAG, "nsFB nsFBGameRequest_Delete");

		nsFBGameRequest request = (nsFBGameRequest)objRequest;
		// After unregistering, onResume no longer force-cancels this request.
		_session.unregisterGameRequest( request );

		return 0;
	}

	//
	// RESPONSES

	public boolean nsFBResponse_Complete( Object objResponse )
	{
		Log.i(TAG, "nsFB nsFBResponse_Complete");

		nsFBResponse response = (nsFBResponse)objResponse;
		return response.isCompleted();
	}

	public String nsFBResponse_ResultRaw( Object objResponse )
	{
		Log.i(TAG, "nsFB nsFBResponse_ResultRaw");

		nsFBResponse response = (nsFBResponse)objResponse;
		return response.getRawResponse();
	}

	public String nsFBResponse_ErrorString( Object objResponse )
	{
		Log.i(TAG, "nsFB nsFBResponse_ErrorString");

		nsFBResponse response = (nsFBResponse)objResponse;
		return response.getErrorString();
	}

	public int nsFBResponse_ErrorCode( Object objResponse )
	{
		Log.i(TAG, "nsFB nsFBResponse_ErrorCode");

		nsFBResponse response = (nsFBResponse)objResponse;
		return response.getErrorCode();
	}

	public boolean nsFBResponse_Error( Object objResponse )
	{
		Log.i(TAG, "nsFB nsFBResponse_Error");

		nsFBResponse response = (nsFBResponse)objResponse;
		return response.wasError();
	}

	//
	// NATIVE CALLBACKS

	public native void nativeAuthorizeCallback( Object o, boolean ok );
	public native void nativeRequestCallback( Object o, Object r );
	public native void nativeGameRequestCallback( Object o, Object r );

	//
	// SESSION

	class nsFBSession extends LoaderActivitySlave
	{
		/**
		 * Receives activity callbacks through LoaderActivitySlave, owns the login callback and
		 * tracks the game requests that are still pending.
		 */
		private LoginManager _loginManager = null;
		/**
		 * True from the start of a login until one of its callbacks runs. terminate reads it to
		 * decide whether to report a failed login.
		 */
		private boolean _authInProgress = false;
		private CallbackManager _callbackManager = null;
		/**
		 * Game requests between nsFBGameRequest_Create and nsFBGameRequest_Delete. Each is
		 * force-cancelled on resume.
		 */
		private ArrayList<nsFBGameRequest> _gameRequests = new ArrayList<nsFBGameRequest>();

		nsFBSession()
		{
			Log.i(TAG, "nsFBSession ctor");

			_loginManager = LoginManager.getInstance();

			_callbackManager = CallbackManager.Factory.create();
			// Each outcome clears _authInProgress and then reports to native code. Success reports
			// true; cancel and error report false.
			_loginManager.registerCallback( _callbackManager, new FacebookCallback<LoginResult>()
			{
	            @Override
	            public void onSuccess( LoginResult loginResult )
	            {
					Log.i(TAG, "nsFBSession FacebookCallback onSuccess");

					Log.i(TAG, "granted permissions: " + loginResult.getRecentlyGrantedPermissions().toString());

	            	_authInProgress = false;
	            	nativeAuthorizeCallback( nsFBSession.this, true );
	            }

	            @Override
	            public void onCancel()
	            {
	            	Log.i(TAG, "nsFBSession FacebookCallback onCancel");
	            	_authInProgress = false;
	            	nativeAuthorizeCallback( nsFBSession.this, false );
	            }

	            @Override
	            public void onError( FacebookException error )
	            {
	            	Log.i(TAG, "nsFBSession FacebookCallback onError");

	            	Log.i(TAG, "error: " + error.toString());
	            	_authInProgress = false;
	            	nativeAuthorizeCallback( nsFBSession.this, false );
	            }
	        });
		}

		@Override
		public void onActivityResult( int requestCode, int resultCode, Intent data )
		{
			Log.i( TAG, "nsFBSession onActivityResult request: " + requestCode + " result: " + resultCode );
			// Passing activity results to the CallbackManager is how the SDK delivers both login
			// results and game request dialog results. Without this call, none of those callbacks
			// fire.
			_callbackManager.onActivityResult( requestCode, resultCode, data );
		}

		@Override
	    protected void onResume()
		{
	    	Log.i( TAG, "nsFBSession onResume" );

	    	// cancel all in progress game requests
			for ( nsFBGameRequest gr : _gameRequests )
	    	{
	    		// forceCancel does nothing for a request whose result has already been delivered.
	    		// Any other registered request, including one that was never shown, is reported as
	    		// cancelled.
	    		gr.forceCancel();
	    	}
	    }

		public void registerGameRequest( nsFBGameRequest gr )
		{
			_gameRequests.add( gr );
		}

		public void unregisterGameRequest( nsFBGameRequest gr )
		{
			_gameRequests.remove( gr );
		}

		public void terminate()
		{
			Log.i(TAG, "nsFBSession terminate");

			// Only a login that has not yet finished gets the false callback.
			if ( _authInProgress )
			{
				nativeAuthorizeCallback( this, false );
			}
		}

		public void setLoginBehavior( int loginBehaviorEnum )
		{
			Log.i(TAG, "nsFBSession setLoginBehavior");

			_loginManager.setLoginBehavior( convertLoginBehavior( loginBehaviorEnum ) );
		}

		public void setDefaultAudience( int defaultAudienceEnum )
		{
			Log.i(TAG, "nsFBSession setDefaultAudience");

			_loginManager.setDefaultAudience( convertDefaultAudience( defaultAudienceEnum ) );
		}

		public boolean authorizeRead( String[] permissions )
		{
			Log.i(TAG, "nsFBSession authorizeRead");

			// permissions must be non-null, because Arrays.asList rejects a null array.
			ArrayList<String> permList = new ArrayList<String>(Arrays.asList(permissions));

			// The flag is set before the login starts, so terminate sees it even while the login
			// UI is open.
			_authInProgress = true;
			_loginManager.logInWithReadPermissions( LoaderActivity.m_Activity, permList );

			return true;
		}

		public boolean authorizePublish( String[] permissions )
		{
			Log.i(TAG, "nsFBSession authorizePublish");

			ArrayList<String> permList = new ArrayList<String>(Arrays.asList(permissions));

			_authInProgress = true;
			_loginManager.logInWithPublishPermissions( LoaderActivity.m_Activity, permList );

			return true;
		}

		public void logOut()
		{
			Log.i(TAG, "nsFBSession logOut");

			_loginManager.logOut();
		}

		public boolean isCurrentAccessTokenActive()
		{
			Log.i(TAG, "nsFBSession isCurrentAccessTokenActive");

			return AccessToken.isCurrentAccessTokenActive();
		}

		public String[] getPermissions()
		{
			Log.i(TAG, "nsFBSession getPermissions");

			AccessToken token = AccessToken.getCurrentAccessToken();
		    if ( token == null )
		    {
		        return null;
		    }

		    Set<String> perms = token.getPermissions();
		    // Copies the granted permission set into an array of exactly its size.
		    return perms.toArray( new String[ perms.size() ] );
		}

		public String getAccessTokenString()
		{
			Log.i(TAG, "nsFBSession getAccessTokenString");

			String result = null;

			AccessToken token = AccessToken.getCurrentAccessToken();
		    if ( token != null )
		    {
		        // An expired token is logged and reported as null, the same as having no token.
		        if ( token.isExpired() )
		            Log.e(TAG, "Token expired.");
		        else
		        	result = token.getToken();
		    }

		    return result;
		}

		public CallbackManager getCallbackManager()
		{
			return _callbackManager;
		}

		private LoginBehavior convertLoginBehavior( int nsFBLoginBehavior )
		{
			LoginBehavior result;
		    switch( nsFBLoginBehavior )
		    {
			    // Values 0 to 3 select a behavior. Any other value, such as 7, falls back to
			    // NATIVE_WITH_FALLBACK, the same as 0.
			    case 0: result = LoginBehavior.NATIVE_WITH_FALLBACK; break;
			    case 1: result = LoginBehavior.WEB_ONLY; break;
			    case 2: result = LoginBehavior.DEVICE_AUTH; break;
			    case 3: result = LoginBehavior.WEB_VIEW_ONLY; break;
		        
		        default: result = LoginBehavior.NATIVE_WITH_FALLBACK;
		    }
		    return result;
		}

		private DefaultAudience convertDefaultAudience( int nsFBDefaultAudienceEnum )
		{
			DefaultAudience result;
		    switch( nsFBDefaultAudienceEnum )
		    {
			    // Only 0, 10, 20 and 33 are recognized. Any other value, such as 15, becomes
			    // EVERYONE.
			    case 0: result = DefaultAudience.NONE; break;
			    case 10: result = DefaultAudience.ONLY_ME; break;
			    case 20: result = DefaultAudience.FRIENDS; break;
			    case 33: result = DefaultAudience.EVERYONE; break;

			    default: result = DefaultAudience.EVERYONE;
		    }
		    return result;
		}
	}

	//
	// RESPONSE

	class nsFBResponse
	{
		/**
		 * A graph request fills only _graphResponse. A game request fills either the dialog
		 * response or the dialog error.
		 */
		private GraphResponse _graphResponse = null;
		private JSONObject _gameDialogResponse = null;
		private FacebookException _gameDialogError = null;

		public void setGraphResponse( GraphResponse response )
		{
			Log.i(TAG, "nsFBResponse setGraphResponse");
			_graphResponse = response;
		}

		public void setGameDialogResponse( JSONObject response )
		{
			Log.i(TAG, "nsFBResponse setGameDialogResponse");
			_gameDialogResponse = response;
		}

		public void setGameDialogError( FacebookException error )
		{
			Log.i(TAG, "nsFBResponse setGameDialogError");
			_gameDialogError = error;
		}

		//
		// PUBLIC API

		public boolean isCompleted()
		{
			Log.i(TAG, "nsFBResponse isCompleted");

			// Any one of the three result fields being set counts as complete.
			return _graphResponse != null || _gameDialogResponse != null || _gameDialogError != null;
		}

		public String getRawResponse()
		{
			Log.i(TAG, "nsFBResponse getRawResponse");

			if ( !isCompleted() )
				return null;

			// A graph response without a JSON body, and a game dialog that ended in an error, both
			// give null.
			if ( _graphResponse != null )
				return _graphResponse.getJSONObject() != null ? _graphResponse.getJSONObject().toString() : null;
			else if ( _gameDialogResponse != null )
				return _gameDialogResponse.toString();
			else
				return null;
		}

		public String getErrorString()
		{
			Log.i(TAG, "nsFBResponse getErrorString");

			// check if error occured
			if ( !isCompleted() || !wasError() )
				return null;

			// For a graph response, wasError has already confirmed that getError is non-null.
			// Cancels and forced cancels come back as FacebookException text.
			if ( _graphResponse != null )
				return _graphResponse.getError().getErrorMessage();
			else if ( _gameDialogError != null )
				return _gameDialogError.toString();
			else
				return null;
		}

		public int getErrorCode()
		{
			Log.i(TAG, "nsFBResponse getErrorCode");

			// check if error occured
			if ( !isCompleted() || !wasError() )
				return -1;

			// Only graph errors carry a code. Dialog errors and cancels report -1, the same as no
			// error.
			int code = -1;
			if ( _graphResponse != null )
				code = _graphResponse.getError().getErrorCode();
			return code;
		}

		public boolean wasError()
		{
			// A graph response counts as an error exactly when it carries a FacebookRequestError.
			Log.i(TAG, "nsFBResponse wasError");

			// check if error occured
			if ( !isCompleted() )
				return false;
			else if ( _graphResponse != null )
				return _graphResponse.getError() != null;
			else
				return _gameDialogError != null;
		}
	}

	//
	// REQUEST BASE

	class nsFBRequestBase
	{
		protected nsFBResponse _response = null;

		public nsFBResponse createResponse()
		{
			Log.i(TAG, "nsFBRequestBase createResponse");

			// Only one response is held at a time. The request's callback fills whichever response
			// was created last.
			_response = new nsFBResponse();
			return _response;
		}
	}

	//
	// REQUEST

	class nsFBRequest extends nsFBRequestBase
	{
		private GraphRequest _request = null;

		nsFBRequest( nsFBSession session, String graphPath, String httpMethod )
		{
			Log.i(TAG, "nsFBRequest ctor");

			// The callback fills _response and passes it to native code, so createResponse must
			// have been called before completion.
			_request = GraphRequest.newGraphPathRequest(
						AccessToken.getCurrentAccessToken(),
						graphPath,
                        new GraphRequest.Callback()
				        {
                            @Override
                            public void onCompleted( GraphResponse response )
				            {
                            	Log.i(TAG, "nsFBSession GraphRequest Callback onCompleted");

                            	Log.d(TAG, "response: " + response.toString());

                                _response.setGraphResponse( response );
                                nativeRequestCallback( nsFBRequest.this, _response );
                            }
                        }
			);

			if ( httpMethod != null )
			{
				// The name must match an HttpMethod constant exactly, such as "GET", "POST" or
				// "DELETE". A lowercase "post" makes valueOf throw. A null method leaves the
				// request's default unchanged.
				_request.setHttpMethod( HttpMethod.valueOf( httpMethod ) );
			}
		}

		public void send( Bundle params )
		{
			Log.i(TAG, "nsFBRequest send");

			if ( params != null )
			{
				// Parameters replace any set by an earlier send on the same request.
				_request.setParameters( params );
			}

			// Returns at once. The result reaches native code through the callback on completion.
			_request.executeAsync();
		}
	}

	//
	// GAME REQUEST

	class nsFBGameRequest extends nsFBRequestBase
	{
		private GameRequestDialog _requestDialog = null;
		private int _actionType = 0;
		private int _filters = 0;
		/**
		 * Set by the first outcome, whether success, cancel, error or forced cancel, and never
		 * cleared. Each game request reports at most once, and later outcomes are only logged.
		 */
		private boolean _handled = false;

		nsFBGameRequest( nsFBSession session, int actionType, int filters )
		{
			Log.i(TAG, "nsFBGameRequest ctor");

			_requestDialog = new GameRequestDialog( LoaderActivity.m_Activity );
			_requestDialog.registerCallback( session.getCallbackManager(), new FacebookCallback<GameRequestDialog.Result>()
	        {
	        	@Override
	            public void onCancel()
	        	{
	            	Log.i(TAG, "nsFBGameRequest GameRequestDialog Result onCancel");

	            	if ( _handled )
		    		{
		    			Log.i(TAG, "nsFBGameRequest is already handled");
		    			return;
		    		}

	            	_handled = true;
	            	// A user cancel is turned into a dialog error, so native code sees wasError
	            	// true with this message.
	            	_response.setGameDialogError( new FacebookException( "GameRequestDialog was cancelled" ) );
	            	nativeGameRequestCallback( nsFBGameRequest.this, _response );
				}

	            @Override
	            public void onError( FacebookException error )
	            {
	            	Log.i(TAG, "nsFBGameRequest GameRequestDialog Result onError");
	            	Log.d(TAG, String.format( "Error: %s", error.toString() ) );

	            	if ( _handled )
		    		{
		    			Log.i(TAG, "nsFBGameRequest is already handled");
		    			return;
		    		}

	            	_handled = true;
	            	_response.setGameDialogError( error );
	            	nativeGameRequestCallback( nsFBGameRequest.this, _response );
	            }

	            @Override
	            public void onSuccess( GameRequestDialog.Result result )
	            {
					Log.i(TAG, "nsFBGameRequest GameRequestDialog Result onSuccess");

	            	if ( _handled )
		    		{
		    			Log.i(TAG, "nsFBGameRequest is already handled");
		    			return;
		    		}

					_handled = true;

					// The result is sent as {"request": id, "to": [recipient ids]}. If adding a
					// value fails, the partly filled object is still delivered as a success.
					JSONObject json = new JSONObject();
	            	try
	            	{
						json.put( "request", result.getRequestId() );
						json.put( "to", new JSONArray( result.getRequestRecipients() ) );
					}
	            	catch( Exception e )
					{
						Log.e(TAG, "Failed to put values into json");
					}

	            	_response.setGameDialogResponse( json );
	            	nativeGameRequestCallback( nsFBGameRequest.this, _response );
	            }
	        });

			_actionType = actionType;
			_filters = filters;
		}

		public void show( Bundle data )
		{
			Log.i(TAG, "nsFBGameRequest show");

			GameRequestContent.Builder builder = new GameRequestContent.Builder();
			// Reads the string keys "data", "title", "message" and "objectID". Any that are
			// missing are passed to the builder as null.
			builder.setData( data.getString( "data" ) );
			builder.setTitle( data.getString( "title" ) );
			builder.setMessage( data.getString( "message" ) );
			builder.setObjectId( data.getString( "objectID" ) );

			ArrayList<String> recipients = extractStringsList( data, "recipients" );
			ArrayList<String> suggestions = extractStringsList( data, "suggestions" );
			// Recipients take precedence: when both lists are non-empty, suggestions are ignored.
			if ( !recipients.isEmpty() )
			{
				builder.setRecipients( recipients );
			}
			else if ( !suggestions.isEmpty() )
			{
				builder.setSuggestions( suggestions );
			}

			// filters are only used when neither recipients nor suggestions are given
			if ( _filters > 0 )
			{
				if ( recipients.isEmpty() && suggestions.isEmpty() )
				{
					// For example, _filters 2 with no recipients or suggestions gives
					// APP_NON_USERS. The same value with one recipient sets no filter.
					builder.setFilters( convertFilters( _filters ) );
				}
			}

			if ( _actionType > 0 )
			{
				// Zero or a negative value leaves the action type unset. A positive value outside
				// 1 to 3 becomes SEND.
				builder.setActionType( convertActionType( _actionType ) );
			}

			GameRequestContent content = builder.build();
			_requestDialog.show( content );
		}

		public void forceCancel()
		{
			Log.i(TAG, "nsFBGameRequest forceCancel");

			// Uses the same once-only guard as the dialog callbacks, so a late dialog result after
			// a forced cancel is dropped.
			if ( _handled )
    		{
    			Log.i(TAG, "nsFBGameRequest is already handled");
    			return;
    		}

			_handled = true;
        	_response.setGameDialogError( new FacebookException( "GameRequestDialog was force cancelled" ) );
        	nativeGameRequestCallback( nsFBGameRequest.this, _response );
		}

		//
		// HELPERS

		private ArrayList<String> extractStringsList( Bundle data, String key )
		{
			ArrayList<String> result = new ArrayList<String>();

	    	// A plain string wins. For example, "recipients" holding "123" gives ["123"], and a
	    	// nested dictionary under that key is then ignored.
	    	String singleValue = data.getString( key );
	    	if ( singleValue != null )
	    	{
	    		result.add( singleValue );
	    	}
	    	else
	    	{
	    		Bundle listValue = data.getBundle( key );
	    		if ( listValue != null )
	    		{
	    			// Each string value in the nested dictionary is added in keySet iteration
	    			// order, so the keys only serve to hold several values. Non-string values are
	    			// skipped.
	    			Set<String> keys = listValue.keySet();
	    			for ( String k : keys )
	    			{
	    				String value = listValue.getString( k );
	    				if ( value != null )
	    				{
	    					result.add( value );
	    				}
	    			}
	    		}
	    	}

	    	return result;
		}

		private GameRequestContent.ActionType convertActionType( int nsFBActionTypeEnum )
		{
			GameRequestContent.ActionType actionType;
		    switch( nsFBActionTypeEnum )
		    {
			    // 1, 2 and 3 select SEND, ASKFOR and TURN. Any other value falls back to SEND.
			    case 1: actionType = GameRequestContent.ActionType.SEND; break;
			    case 2: actionType = GameRequestContent.ActionType.ASKFOR; break;
			    case 3: actionType = GameRequestContent.ActionType.TURN; break;

			    default: actionType = GameRequestContent.ActionType.SEND;
		    }
		    return actionType;
		}

		private GameRequestContent.Filters convertFilters( int nsFBFiltersEnum )
		{
			GameRequestContent.Filters filters;
		    switch( nsFBFiltersEnum )
		    {
			    // 1 selects APP_USERS and 2 selects APP_NON_USERS. Any other positive value falls
			    // back to APP_USERS.
			    case 1: filters = GameRequestContent.Filters.APP_USERS; break;
			    case 2: filters = GameRequestContent.Filters.APP_NON_USERS; break;
			    
			    default: filters = GameRequestContent.Filters.APP_USERS;
		    }
		    return filters;
		}
	}
}
