/*
 * Bridges native s3e code to the AppsFlyer SDK singleton. AF_setAppsFlyerKey registers a
 * conversion listener, initialises the SDK and starts tracking, and the listener relays results
 * back to native code. Each map payload goes out as CallbackBegin, one CallbackPush per entry,
 * then CallbackEnd with a type code, and errors go through CallbackFailure. Custom events are
 * built in the shared eventValue map by AF_newEventMap and AF_pushEventParam, then sent by
 * AF_trackEvent.
 */
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AppsFlyer {

	// Callback to s3e from Java events
	//
	public native void CallbackBegin();
	/**
	 * Sends one key/value pair; it is meant to be called only between CallbackBegin and
	 * CallbackEnd.
	 */
	public native void CallbackPush( String key, String val );
	/**
	 * The type tells native code which payload just ended: 0 is install conversion data and 1 is
	 * app-open attribution.
	 */
	public native void CallbackEnd( int type );
	public native void CallbackValidator();
	/**
	 * The type codes used here are 0 for purchase validation, 1 for install conversion and 2 for
	 * attribution.
	 */
	public native void CallbackFailure( int type, String message );

	public void AF_setAppsFlyerKey( String devKey )
	{
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener(){
        	public void onInstallConversionDataLoaded(Map<String, String> conversionData){
        		Log.d("AppsFlyerLog", "onInstallConversionDataLoaded");
        		// An empty map still produces CallbackBegin followed by CallbackEnd(0), so native
        		// code sees an empty payload rather than nothing.
        		CallbackBegin();
        		for (Map.Entry<String, String> entry : conversionData.entrySet())
        		{
                    CallbackPush(entry.getKey(), entry.getValue());
        		}
				CallbackEnd(0);
        	}

        	public void onInstallConversionFailure(String errorMessage) {
        		Log.d("AppsFlyerLog", "onInstallConversionFailure: " + errorMessage);
				CallbackFailure(1,errorMessage);
        	}

        	public void onAppOpenAttribution(Map<String, String> attributionData){
        		Log.d("AppsFlyerLog", "onAppOpenAttribution");
        		CallbackBegin();
        		 for (Map.Entry<String, String> attrName : attributionData.entrySet())
        		 {
                     CallbackPush(attrName.getKey(), attrName.getValue());
        		 }
        		 CallbackEnd(1);
        	}

        	public void onAttributionFailure(String errorMessage) {
        		Log.d("AppsFlyerLog", "onAttributionFailure called: " + errorMessage);
				CallbackFailure(2, errorMessage);
        	}
        };
        // The SDK is initialised with the application context and given the listener above, so the
        // callbacks are only wired once this method has run.
        AppsFlyerLib.getInstance().init(devKey, conversionListener, LoaderAPI.getActivity().getApplicationContext());
   	    AppsFlyerLib.getInstance().startTracking(LoaderAPI.getActivity().getApplication());
		AppsFlyerLib.getInstance().sendDeepLinkData(LoaderAPI.getActivity());		
	}

	public void AF_terminate()
	{
		// Only the conversion listener is removed; later conversion or attribution results no
		// longer reach native code.
		AppsFlyerLib.getInstance().unregisterConversionListener();
	}
	
	public void AF_setCurrencyCode(String c) 	
	{
	    AppsFlyerLib.getInstance().setCurrencyCode(c);
	}
	
	public void AF_setCustomerUserId(String cid) 
	{
	    AppsFlyerLib.getInstance().setCustomerUserId(cid);
	}
	
	public String AF_getAppsFlyerUID() 
	{
		return AppsFlyerLib.getInstance().getAppsFlyerUID(LoaderAPI.getActivity());
	}
	
	/**
	 * State shared by the three event methods below. AF_trackEvent does not clear it, so
	 * parameters carry over into later events until AF_newEventMap replaces the map. Pushing a key
	 * twice keeps only the last value.
	 */
	Map<String, Object> eventValue = new HashMap<String, Object>();		
	public void AF_newEventMap()
	{
		eventValue = new HashMap<String, Object>();
	}

	public void AF_pushEventParam(String key, String val)
	{
		eventValue.put(key, val);
	}

	public void AF_trackEvent(String name)
	{
		// Sends whatever the shared map holds now, for example two pushes after AF_newEventMap
		// send exactly those two parameters.
		AppsFlyerLib.getInstance().trackEvent(LoaderAPI.getActivity(), name, eventValue);
	}
	
	/**
	 * Uses the caller's map directly and leaves the shared eventValue untouched.
	 */
	public void AF_trackEventEx(String eventName,Map<String, Object> values) 
	{
	 	AppsFlyerLib.getInstance().trackEvent(LoaderAPI.getActivity(), eventName, values);			
	}
	
	public void AF_setUserEmails(int mode, List<String> emails)
	{
		// mode is the crypt type's value: NONE, SHA1, MD5, SHA256 are 0 to 3
		AppsFlyerLib.getInstance().setUserEmails( AppsFlyerProperties.EmailsCryptType.values()[mode], emails.toArray(new String[emails.size()]));
	}
		
    public void AF_validateAndTrackInAppPurchase(
			String publicKey,
			String signature,
			String purchaseData,
			String price,
			String currency,
			HashMap<String, String> additionalParameters)
    {
    	// The result is reported asynchronously to the listener set by
    	// AF_registerValidatorListener, not returned here.
    	AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(LoaderAPI.getActivity(), publicKey, signature, purchaseData, price, currency, additionalParameters);
    }
   
    public void AF_registerValidatorListener()
    {
 		
    	// Success becomes CallbackValidator and failure becomes CallbackFailure with type 0,
    	// matching the codes used by the conversion listener.
    	AppsFlyerLib.getInstance().registerValidatorListener(LoaderAPI.getActivity(), new AppsFlyerInAppPurchaseValidatorListener() 
    			{
            		public void onValidateInApp() { 
            			Log.d("AppsFlyerLog", "Purchase validated successfully");
            			CallbackValidator(); 
            		}     
            		public void onValidateInAppFailure(String error) { 
            			Log.d("AppsFlyerLog", "onValidateInAppFailure called: " + error);
						CallbackFailure(0,error);
                    }
    			});    	
    }
    
    public void AF_setDeviceTrackingDisabled(boolean disabled)
    {
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(disabled);    	
    }

 	/**
 	 * Pause and resume are accepted from native code but do nothing.
 	 */
 	public void AF_Pause()
	{

	}

	public void AF_Resume()
	{

	}
	
}
