/*
 * Hosts a full-screen payment dialog that runs a web top-up flow and turns the URLs the page
 * navigates to into native actions. show(...) caches a transaction under its id, opens the dialog
 * and loads an encoded start URL. The main WebView's client then checks each page start for SMS
 * start paths (which reveal a native SMS panel or start the payment library), a process path
 * (which stores the server's result in the cached transaction) and a continue path (which closes
 * the dialog). Popup windows opened by the page are stacked over the main view, and dismiss()
 * unwinds that stack before it reports the cached transaction, or a user cancel, to the
 * WebTopupComplete callback.
 */
package com.beltania.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.beltania.common.util.Base64;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.Res;
import com.beltania.sdk.ERR;
import com.beltania.sdk.model.IGSMSData;
import com.beltania.sdk.model.IGTopupData;
import com.beltania.sdk.model.TopupTransaction;
import com.beltania.sdk.util.Properties;
import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Suppresses the lint warning raised by enabling JavaScript on every WebView created here; the
 * class is both the dialog and the listener its SMS panels report back to through onComplete.
 */
@SuppressLint("SetJavaScriptEnabled")
public class IGTopupView extends Dialog implements IGSMSView.Listener
{
	/**
	 * Path fragments appended to PAYMENT_URL and matched with startsWith in onPageStarted; the %s
	 * in the SMS paths takes the channel name, e.g. the digi start prefix is PAYMENT_URL +
	 * "/channel/sms/digi/start/".
	 */
	private static String PAYMENT_COMPLETE_URL = "/process/";
	private static String PAYMENT_COMPLETE_CONTINUE_URL = "/continue/";
	private static String PAYMENT_SMS_URL = "/channel/sms/%s/start/";
	private static String PAYMENT_SMS_URL_COMPLETE = "/channel/sms/%s/complete/";
	
	/**
	 * Static, so it is shared by every instance and reassigned from Properties each time a view is
	 * constructed.
	 */
	private static String PAYMENT_URL = null;
	
	private FrameLayout 				nMainLayout = null;
	private FrameLayout 				nWebViewContainer = null;
	private WebView 					nWebView 	= null;
	/**
	 * Every WebView currently in the container, oldest first; index 0 is the main view, later
	 * entries are popups created by onCreateWindow, and dismiss() uses its size to decide between
	 * popping a view and closing the dialog.
	 */
	private ArrayList<WebView> 			nWebViewStack = new ArrayList<WebView>();
	private ProgressBar 				nProgressBar = null;
	/**
	 * Set only once a process URL with a decodable result arrives, and reset by show(); dismiss()
	 * reports a user cancel while it is false.
	 */
	private boolean 					nIsComplete = false;
	/**
	 * Keyed by transaction id: show() seeds an entry with cert, serverid and itemcode, and the
	 * process URL fills in token, status, currency and price on the entry whose id the server
	 * returns.
	 */
	private HashMap<String, TopupTransaction> nCachedTransaction = new HashMap<String, TopupTransaction>();
	private String						nLast_Txn_id = null;
	
	private WebTopupComplete 			nOnComplete = null;
	
	private IGSMSView 					nSMSDigiView = null;
	private IGSMSView 					nSMSMaxisView = null;
	
	private IGSMSData 					nData = null;
	private IGTopupData 				nTData = null;
	
	/**
	 * Static holder for the still-encoded segment taken from the payment-library start URL, sent
	 * back unchanged as the completion data when that library reports success.
	 */
	private static String 				transactionData = null;
	
	public interface WebTopupComplete
	{
		 void onWebTopupComplete(String itemcode, String txn_id, String token, String cert, String serverid, int status, String orderid, Double price);
	}
	
	public IGTopupView(Context pContext, WebTopupComplete callback)
	{
		super(pContext);
		
		Console.d("IGTopupManager: generating view");
		
		PAYMENT_URL = Properties.getTopUpURL();
		
		nMainLayout = new FrameLayout(pContext);
		nWebViewContainer = new FrameLayout(pContext);
		
		nOnComplete = callback;
		
		nSMSDigiView = new IGSMSView(pContext, LayoutInflater.from(pContext).inflate(Res.ig_sms_digi, null), this, "digi");
		nSMSDigiView.hide();
		
		nSMSMaxisView = new IGSMSView(pContext, LayoutInflater.from(pContext).inflate(Res.ig_sms_maxis, null), this, "maxis");
		nSMSMaxisView.hide();
		
		final WebChromeClient mWebChromeClient =  new WebChromeClient()
	 	{
	 		@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Values of 99 and 100 hide the spinner; anything lower, e.g. 40, keeps it
				// visible.
				if (newProgress < 99)
				{
					showProgress(true);
				}
				else
				{
					showProgress(false);
				}
			}

	 		@Override
			public void onCloseWindow(WebView window)
			{
				// Drops the closing popup from both the stack and the layout so dismiss() no
				// longer counts it.
				nWebViewStack.remove(window);
				nWebViewContainer.removeView(window);
			}
			
			@Override
		    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// setWebView adds the popup to the stack and on top of the container, so it covers
				// the page that opened it; reusing this chrome client lets nested popups stack the
				// same way.
				WebView newWebView = new WebView(IGTopupView.this.getContext());
				setWebView(newWebView);
				newWebView.getSettings().setJavaScriptEnabled(true);
				newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
				newWebView.getSettings().setSupportMultipleWindows(true);

	            newWebView.setWebChromeClient(this);
	            newWebView.setWebViewClient(new WebViewClient());
	            
	            // Hands the new view back to the opener through the transport and sends the
	            // message, which WebView needs before it loads the popup's content.
	            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
	            if (transport!=null)
	            {
	            	transport.setWebView(newWebView);
	            }
				resultMsg.sendToTarget();
	            return true;
		    }
	 		
		};
		
		////////////// webview ///////////////
		nWebView = new WebView(pContext);
		
		setWebView(nWebView);
		
		nWebView.getSettings().setJavaScriptEnabled(true);
		nWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		nWebView.getSettings().setSupportMultipleWindows(true);
		
		nWebView.setWebChromeClient(mWebChromeClient);
		nWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Console.d("IGTopupManager: " + url);
				
				// For a URL made of the digi start prefix followed by "ABC/", the remainder "ABC/"
				// splits to ["ABC"] and the SMS panel is shown with "ABC".
				if (url.startsWith(PAYMENT_URL + String.format(PAYMENT_SMS_URL, "digi")))
				{
					String[] tmp = url.replace(PAYMENT_URL + String.format(PAYMENT_SMS_URL, "digi"), "").split("/");
					if (tmp.length > 0)
					{
						nSMSDigiView.show(tmp[0]);
					}
				}
				
				if (url.startsWith(PAYMENT_URL + String.format(PAYMENT_SMS_URL, "maxis")))
				{
					String[] tmp = url.replace(PAYMENT_URL + String.format(PAYMENT_SMS_URL, "maxis"), "").split("/");
					if (tmp.length > 0)
					{
						nSMSMaxisView.show(tmp[0]);
					}
				}

				// Here the first segment is kept still encoded in transactionData, and its
				// Base64-decoded JSON starts the payment library.
				if (url.startsWith(PAYMENT_URL + String.format(PAYMENT_SMS_URL, "mimopay")))
				{
					String[] tmp = url.replace(PAYMENT_URL + String.format(PAYMENT_SMS_URL, "mimopay"), "").split("/");

					if (tmp.length > 0)
					{
						transactionData = tmp[0];
						String json = new String(Base64.decode(tmp[0]));
						initMimopay(json);
					}
				}

				// Closing here goes through the overridden dismiss(), which reports the cached
				// result or a cancel.
				if (url.startsWith(PAYMENT_URL + PAYMENT_COMPLETE_CONTINUE_URL))
				{
					nWebView.stopLoading();
					IGTopupView.this.dismiss();
				}
				
				// Expects exactly two segments after the prefix, an integer status and a Base64
				// JSON result, e.g. "3/xyz" gives status 3; both SMS panels are hidden first
				// because the flow has reached its end.
				if (url.startsWith(PAYMENT_URL + PAYMENT_COMPLETE_URL))
				{
					String[] tmp = url.replace(PAYMENT_URL + PAYMENT_COMPLETE_URL, "").split("/");
					
					nSMSDigiView.hide();
					nSMSMaxisView.hide();
					
					switch (tmp.length)
					{
						case 2:
						{
							String base64Str = tmp[1];
							// A result segment of "0" closes the dialog without marking the flow
							// complete, so dismiss() reports it as a user cancel.
							if("0".equals(base64Str))
							{
								nWebView.stopLoading();
								IGTopupView.this.dismiss();
								break;
							}
							
							try
							{
								int errorCode = Integer.valueOf(tmp[0]);
								String json = new String(Base64.decode(base64Str), "UTF-8");
								
								Gson gson = new Gson();
								nTData = gson.fromJson(json, IGTopupData.class);
								// Only a transaction already seeded by show() is updated; the
								// dialog stays open after this, and the stored status is reported
								// once dismiss() runs.
								TopupTransaction trans = nCachedTransaction.get(nTData.trans_txnid);
								if (trans != null)
								{
									trans.trans_token = nTData.trans_token;
									trans.status 	  = errorCode;
									trans.txn_id 	  = nTData.trans_txnid;
									trans.currency 	  = nTData.trans_currency;
									trans.itemcode    = nTData.trans_itemcode;
									trans.price 	  = nTData.trans_credit;
									
									nCachedTransaction.put(nTData.trans_txnid, trans);
								}
								
								nIsComplete = true;
								break;
							}
							catch (UnsupportedEncodingException e)
							{
								nWebView.stopLoading();
								IGTopupView.this.dismiss();
								break;
							}
						}
						// Any other segment count closes the dialog with nIsComplete unchanged.
						default:
							nWebView.stopLoading();
							IGTopupView.this.dismiss();
							break;
					}
				}
			}
	
		}); 
		
		////////////// progress //////////////
		nProgressBar = new ProgressBar(pContext);
		nProgressBar.setIndeterminate(true);
		
		// Children are added back to front: the web view container, the centred spinner, then both
		// SMS panels, so a visible panel covers both the page and the spinner.
		nMainLayout.removeAllViews();
		
		android.widget.FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		nMainLayout.addView(nWebViewContainer, oLayoutParams);
		
		android.widget.FrameLayout.LayoutParams oLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		oLayoutParams2.gravity = Gravity.CENTER;
		nMainLayout.addView(nProgressBar, oLayoutParams2);
		
		android.widget.FrameLayout.LayoutParams oLayoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		nMainLayout.addView(nSMSDigiView, oLayoutParams3);
		nMainLayout.addView(nSMSMaxisView, oLayoutParams3);
	}
	
	@Override
	public void onComplete(String channel, String data)
	{
		// For channel "digi" and data "abc" this loads PAYMENT_URL +
		// "/channel/sms/digi/complete/abc" in the main view, which lets the server continue the
		// flow.
		Console.d(PAYMENT_URL + String.format(PAYMENT_SMS_URL_COMPLETE, channel) + data);
		nWebView.loadUrl(PAYMENT_URL + String.format(PAYMENT_SMS_URL_COMPLETE, channel) + data);
	}
	
	@Override
    public void dismiss()
	{
		Console.d("IGTopupViewV2: dialog closed with received result from server = " + nIsComplete + "," + nLast_Txn_id);
		// While popups are open, only the topmost one is removed and the dialog stays up; the
		// callback fires and the dialog closes only when the main view is the last one left.
		if (nWebViewStack.size() > 1)
		{
			//just pop it
			WebView pop = nWebViewStack.get(nWebViewStack.size() - 1);
			nWebViewStack.remove(pop);
			
			nWebViewContainer.removeView(pop);
		}
		else
		{
			if (!nIsComplete)
			{
				// Without a cached entry, an empty TopupTransaction supplies null fields, and the
				// cancel is reported with no order id and a price of 0.
				TopupTransaction trans = nCachedTransaction.get(nLast_Txn_id);
				if (trans == null)
				{
					trans = new TopupTransaction();
				}
				
				if (nOnComplete != null)
				{
					nOnComplete.onWebTopupComplete(trans.itemcode, trans.txn_id, trans.trans_token, trans.cert, trans.serverid, ERR.ERR_USER_CANCEL, null, (double)0);
				}
			}
			else
			{
				TopupTransaction transaction = nCachedTransaction.get(nLast_Txn_id);
				if (nOnComplete != null)
				{
					nOnComplete.onWebTopupComplete(transaction.itemcode, transaction.txn_id, transaction.trans_token, transaction.cert, transaction.serverid, transaction.status, transaction.orderid, transaction.price);
				}
				else
				{
					Console.d("OnComplete = null");
				}
			}
			
			super.dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(nMainLayout);
		
		android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();

        Window window = getWindow();
        // Copies the current window attributes so that only width and height change when they are
        // written back.
        lp.copyFrom(window.getAttributes());

        //This makes the dialog take up the full width and height
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);
	}
	
	private void setWebView(WebView webview)
	{
		// The contains check keeps a view from being listed twice in the stack; the view is still
		// added to the container.
		if (!nWebViewStack.contains(webview))
		{
			nWebViewStack.add(webview);
		}
		
		android.widget.FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		
		nWebViewContainer.addView(webview, oLayoutParams);
	}
	
	private void showProgress(boolean p_show)
	{
		if (nProgressBar != null)
		{
			if (p_show)
			{
				nProgressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				nProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Resets the completion flag, so when the dialog is reused for a new transaction, dismiss()
	 * reports only that one.
	 */
	public void show(String itemcode, String txn_id, String cert, String serverid)
	{
		this.nLast_Txn_id = txn_id;
		
		TopupTransaction transaction = new TopupTransaction();
		transaction.cert 	 = cert;
		transaction.txn_id   = txn_id;
		transaction.itemcode = itemcode;
		transaction.serverid = serverid;
		
		nCachedTransaction.put(txn_id, transaction);
		
		nIsComplete = false;
		
		// Dialog.show() runs onCreate on the first call, which attaches the layout before the page
		// starts loading.
		this.show();
		
		// The path version is chosen in order: the default, then the MOL setting, then an operator
		// code, with the last match winning.
		String apiVersion = "v3";
		if (Properties.isMol())
		{
			apiVersion = "mol_payout";
		}
		
		TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();

		// Malaysian (502) and Indonesian (510) operators get an operator-specific path
		if (networkOperator != null && !"".equals(networkOperator) && networkOperator.length() > 3)
		{
			// For operator "50216" this gives mcc 502 and mnc 16, so apiVersion becomes "502-16".
			int mcc = Integer.parseInt(networkOperator.substring(0, 3));
			int mnc = Integer.parseInt(networkOperator.substring(3));

			if (mcc == 502 || mcc == 510)
				apiVersion = mcc + "-" + mnc;

			Console.d(mcc + ":" + mnc);
		}
		
		// The token, id, item code, cert and server id are joined with commas and Base64-encoded
		// into the last path segment of the start URL.
		String transactioninfo = CacheVariable.getLastToken()+","+txn_id+","+itemcode+","+cert+","+serverid;
		byte[] newbyte = transactioninfo.getBytes();
		String info = Base64.encode(newbyte);
		
		Console.d(PAYMENT_URL + "/" + apiVersion + "/");
		nWebView.loadUrl(PAYMENT_URL + "/" + apiVersion + "/" + info);
	}

	public void initMimopay(String json) {
		Gson gson = new Gson();
		// Fields of the decoded JSON map onto the library call: cert as the user id, itemtype as
		// the product name, map_id as the transaction id, and serviceid choosing the channel
		// below.
		nData = gson.fromJson(json, IGSMSData.class);

		String emailOrUserId = nData.cert;
		String merchantCode;

		merchantCode = "YOUR_MIMOPAY_MERCHANT_CODE";
		String secretKeyStaging = "YOUR_MIMOPAY_STAGING_SECRET_KEY";
		String secretKeyGateway = "YOUR_MIMOPAY_GATEWAY_SECRET_KEY";

		String productName = nData.itemtype;
		String transactionId = nData.map_id;
		String currency = nData.currency;
		String paymentChannel = nData.serviceid;

			mMimopay = new Mimopay(getContext(), emailOrUserId, merchantCode,
				productName, transactionId, secretKeyStaging, secretKeyGateway, currency, mMimopayInterface);

		mMimopay.enableLog(true);
		mMimopay.enableGateway(mbGateway);
		mQuietMode = false;

		// A serviceid not listed here starts no payment.
		switch (paymentChannel) {
			case "smartfren_api":
				mMimopay.executeTopup("smartfren");
				break;
			case "topup_api":
				mMimopay.executeTopup();
				break;
			case "sevelin_api":
				mMimopay.executeTopup("sevelin");
				break;
			case "atm_api":
				mMimopay.executeATMs();
				break;
			case "atm_bca_api":
				mMimopay.executeATMs("atm_bca", nData.amount);
				break;
			case "atm_bersama_api":
				mMimopay.executeATMs("atm_bersama", nData.amount);
				break;
			case "upoint_airtime_api":
				mMimopay.executeUPointAirtime(nData.amount);
				break;
			case "upoint_hrn_api":
				mMimopay.executeUPointHrn();
				break;
			case "xl_api":
				mMimopay.executeXL();
				break;
			case "xl_airtime_api":
				mMimopay.executeXLAirtime(nData.amount);
				break;
			case "xl_hrn_api":
				mMimopay.executeXLHrn();
				break;
			case "mpoint_airtime_api":
				mMimopay.executeMPointAirtime(nData.amount);
				break;
		}
	}

	/**
	 * Only SUCCESS continues the web flow, by posting the saved start segment to the mimopay
	 * complete URL; ERROR and FATAL are only logged, and any other value is ignored.
	 */
	MimopayInterface mMimopayInterface = new MimopayInterface(){

		@Override
		public void onReturn(String info, ArrayList<String> params){
			switch (info) {
				case "SUCCESS":
					Console.d("MIMOPAYRESULT: SUCCSEE");
					onComplete("mimopay", transactionData);
					break;
				case "ERROR":
					Console.d("MIMOPAYRESULT: ERROR");
					break;
				case "FATAL":
					Console.d("MIMOPAYRESULT: FATAL");
					break;
			}
		}
	};

	boolean mQuietMode = false;
	private Mimopay mMimopay = null;
	private boolean mbGateway = false;
}
