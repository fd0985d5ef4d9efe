/*
 * Calls .NET-style SOAP 1.1 methods through ksoap2 and returns their primitive result as a string,
 * or an empty string on any failure. Each public method packs name and value pairs into a list and
 * passes them to CallService. CallService checks connectivity, makes up to four attempts through
 * CallMethod, then unwraps the envelope. CallMethod runs the HTTP call on a daemon thread while
 * the caller polls a shared status flag in 100 ms steps. The request fields and mEnvelope are
 * shared per instance, so calls on one instance must not overlap.
 */
package com.solvolia.core;

import com.solvolia.droidtv2.R;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

@SuppressWarnings("Unchecked")
public class WebService {
	private static final String TAG = PLog.makeLogTag(WebService.class);

    private static final String NAMESPACE = Utilities.getStringResource(R.string.web_service_namespace);
    private static final String WEB_SERVICE_URL = Utilities.getStringResource(R.string.web_service_url);
	
	/**
	 * Seconds allowed per attempt. ServerToClientSync raises it to 120, and it stays at 120 for
	 * later calls on the same instance.
	 */
	public int TimeoutSeconds = 45;

	private String mUrl;
	private String mMethodName;
	private ArrayList<Object> mArguments;
	/**
	 * 0 while running, 1 on success, -1 on failure. It is volatile so the polling loop sees the
	 * worker's writes.
	 */
	private volatile int mCallFinished; 
	/** Counts the calls, so that a call that timed out can't report into a later one. */
	private int mCallNumber;
	private AndroidHttpTransport mTransport;
	private SoapSerializationEnvelope mEnvelope;
	private final SharedContext mSharedContext; 
	
	public WebService(SharedContext sharedCtx) {
		this.mSharedContext = sharedCtx;
	}
	
	private boolean CallMethod()
	{
		boolean success = true;
		final int callNumber;
		// Taking a new call number and resetting the flag under the lock ensures a late result
		// from an abandoned thread cannot mark this call finished.
		synchronized (this) {
			callNumber = ++mCallNumber;
			mCallFinished = 0;
		}

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try 
				{
					SoapObject request = new SoapObject(NAMESPACE, mMethodName);

					// Arguments alternate name then value. An odd-sized list throws at i+1, which
					// is caught below and marks the call failed.
					for(int i = 0; i < mArguments.size(); i+= 2)
					{
						request.addProperty((String)mArguments.get(i), mArguments.get(i+1));
					}

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);

					mTransport = new AndroidHttpTransport(mUrl); 

					PLog.d(TAG, "Calling " + mMethodName);
					// The SOAP action is the namespace joined directly to the method name.
					mTransport.call(NAMESPACE+mMethodName, envelope);
					synchronized (WebService.this) {
						// Publishes the envelope only if no newer call has started since this one.
						if (callNumber == mCallNumber) {
							mEnvelope = envelope;
							mCallFinished = 1;
						}
					}
				}
				catch(Exception ex) 
				{
					PLog.w(TAG, ex.toString());
					synchronized (WebService.this) {
						if (callNumber == mCallNumber) mCallFinished = -1;
					}
				}
			}
		};
		// Daemon, so a hung call does not keep the process alive.
		thread.setDaemon(true);
		thread.start();

		// The default 45 seconds gives 450 polls of 100 ms; 120 seconds gives 1200.
		int ticks = TimeoutSeconds * 10;
		while(ticks > 0 && mCallFinished == 0)
		{
			Utilities.Sleep(100);
			ticks--;
		}
		
		// This covers both an explicit failure (-1) and a timeout, where the flag is still 0.
		if(mCallFinished <= 0) 
		{
			thread.interrupt();
			PLog.w(TAG, "Web service error or time out: " + mMethodName);
			success = false;
		}

		return success;
	}

	private String CallService(String url, String methodName, ArrayList<Object> arguments)
	{
		String result = "";

		mUrl = url;
		mMethodName = methodName;
		mArguments = arguments;
		
		try
		{
			// With no connection, the empty string is returned at once and no attempt is made.
			if(!mSharedContext.AnyInternetIsAvailable()) return result;

			// Up to four attempts, so the worst-case wait is about four times TimeoutSeconds.
			boolean success = CallMethod();
			if(!success) success = CallMethod(); // retry once
			if(!success) success = CallMethod(); // retry twice
			if(!success) success = CallMethod(); // retry 3 times
			if(!success) 
			{
				PLog.d(TAG, "Aborting web call retries");
				return result;
			}

			Object object = mEnvelope.bodyIn;
			if (object == null)
			{
				PLog.w(TAG, "mEnvelope.bodyIn is null");
				return result;
			}
			else if (object.getClass().getName().equals("org.ksoap2.SoapFault"))
			{
				PLog.e(TAG, "Soap fault: " + object.toString());
				return result;
			}

			Object ret = mEnvelope.getResponse();
			if (ret != null)
			{
				// Only a SoapPrimitive becomes the result; any other response type leaves the
				// empty string.
				if (ret.getClass().getName().equals("org.ksoap2.serialization.SoapPrimitive"))
				{ 
					result = ret.toString();

					// A reply starting with ERROR is logged but still returned to the caller.
					if(result.length() >= 5 && result.substring(0, 5).equals("ERROR"))
					{
						PLog.d(TAG, "CallService: Error in return: " + result);
					}
				}
			}
		}
		catch (Exception e)
		{
			PLog.e(TAG, e.toString());
			result = "";
		}

		return result;
	}

	public String ClientToServerSync(int clientID, String db64)
	{
		ArrayList<Object> parms = new ArrayList<Object>();

		parms.add("clientID");
		// clientID is sent as a string here, while RegisterSubscription and subscriptionPurchased
		// pass the int as is.
		parms.add(Integer.toString(clientID));

		parms.add("dbSync");
		parms.add(db64);

		return CallService(ServiceUrl(), Utilities.getStringResource(R.string.client_server_sync), parms);
	}
	
	private String FileServerUrl()
	{
		// The file service base URL comes from the stored user record, unlike ServiceUrl, which
		// uses a resource.
		return String.format("%s/WebService.asmx", mSharedContext.GetUser().FileServiceUrl);
	}

	public long GetFileSize(String filename)
	{
		// -1 is returned when there is no response or the reply does not parse as a long.
		long fileSize = -1;
		ArrayList<Object> parms = new ArrayList<Object>();
		parms.add("filename");
		parms.add(filename);

		String response = CallService(FileServerUrl(), Utilities.getStringResource(R.string.file_size), parms);
		if(!response.equals(""))
		{
			try
			{
				fileSize = Long.parseLong(response);
			}
			catch(Exception ex)
			{
				PLog.e(TAG, "Error parsing long FileSize: " + ex.toString());
			}
		}

		return fileSize;
	}

	void LogResponse(String response)
	{
		int responseLength = response.length();
		int start = 0;
		// Logs in 250-character chunks, so a 600-character response logs as 250, 250 and 100.
		int length = 250;

		while(start < responseLength)
		{
			if(start + length > responseLength) length = responseLength - start;
			PLog.v(TAG, response.substring(start, start + length));
			start += length;
		}
	}

	public String RegisterSubscription(int clientID, String coupon)
	{
		ArrayList<Object> parms = new ArrayList<Object>();

		parms.add("userID");
		parms.add(clientID);
		parms.add("couponID");
		parms.add(coupon);

		return CallService(ServiceUrl(), Utilities.getStringResource(R.string.register_subscription), parms);
	}

	public String RegisterUser(String serialNumber, String phoneNumber, String androidEmail, String applicationKey,
			int screenWidth, int screenHeight, String clientVersion)
	{
		ArrayList<Object> parms = new ArrayList<Object>();

		parms.add("phoneSerialNumber");
		parms.add(serialNumber);
		
		parms.add("phoneNumber");
		parms.add(phoneNumber);
		
		parms.add("emailAddress");
		parms.add(androidEmail);
		
		parms.add("password");
		parms.add(applicationKey);
		
		parms.add("width");
		parms.add(String.valueOf(screenWidth));
		
		parms.add("height");
		parms.add(String.valueOf(screenHeight));
        
		parms.add("clientVersion");
		parms.add(String.valueOf(clientVersion));

		return CallService(ServiceUrl(), Utilities.getStringResource(R.string.register_user), parms);
	}

    public String subscriptionPurchased(int clientID, String productID, String token)
    {
        ArrayList<Object> parms = new ArrayList<Object>();

        parms.add("userID");
        parms.add(clientID);
        parms.add("productID");
        parms.add(productID);
        parms.add("purchaseToken");
        parms.add(token);

        return CallService(ServiceUrl(), Utilities.getStringResource(R.string.subscription_purchased), parms);
    }

	public String ServerToClientSync(int clientID, String lastServerSyncDtm, String clientVersion)
	{
		ArrayList<Object> parms = new ArrayList<Object>();

		parms.add("clientID");
		parms.add(Integer.toString(clientID));
		parms.add("timestamp");
		parms.add(lastServerSyncDtm);
		parms.add("clientVersion");
		parms.add(clientVersion);
		
		// This change to the shared timeout is permanent for this instance.
		TimeoutSeconds = 120;
		return CallService(ServiceUrl(), Utilities.getStringResource(R.string.server_client_sync), parms );
	}
	private String ServiceUrl()
	{
		return String.format("%s/WebService.asmx", WEB_SERVICE_URL);
	}	
}
