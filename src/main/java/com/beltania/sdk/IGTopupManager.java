/*
 * Runs in-game top-up purchases through three channels and reports each outcome to an
 * IGTopupManagerCallback: Google Play in-app billing via the bound IInAppBillingService, the
 * MOLPayment library, and a web top-up view. topup saves a transaction row in Sqlite, then picks a
 * channel from the cached magic number, whether the Play Store exists, and Properties.isMol().
 * Play results come back through onActivityResult and MOL results through onBack; both then call
 * complete, which posts the receipt to the server. onHttpResponse routes each server reply by its
 * request code. Because service binding is asynchronous, calls made before it connects set flags,
 * and onServiceConnected replays them.
 */
package com.beltania.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.beltania.common.app.StaticHolder;
import com.beltania.common.util.CacheVariable;
import com.beltania.common.util.Console;
import com.beltania.common.util.HttpPostObject;
import com.beltania.common.util.Sqlite;
import com.beltania.common.util.Util;
import com.beltania.sdk.callback.IGTopupManagerCallback;
import com.beltania.sdk.model.IGItemCode;
import com.beltania.sdk.model.IGItemCodePrice;
import com.beltania.sdk.model.IGTopup;
import com.beltania.sdk.model.ServerResponse;
import com.beltania.sdk.model.TopupCodeList;
import com.beltania.sdk.model.TopupTransaction;
import com.beltania.sdk.util.Properties;
import com.beltania.sdk.widget.IGTopupSelectItemView;
import com.beltania.sdk.widget.IGTopupView;
import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance acts as the HTTP, web-view, item-selection and MOL listener, so every reply
 * flows back into this object.
 */
public class IGTopupManager implements HttpPostObject.HttpResponseCallback,IGTopupView.WebTopupComplete,IGTopupSelectItemView.WebItemcodeSelected, PaymentListener{
	private final String classname = this.getClass().getSimpleName();
	/**
	 * Request codes tag each HttpPostObject so that onHttpResponse can tell which kind of request
	 * a reply answers.
	 */
	private static final String TOPUPLIST 				= "TOPUPLIST";
	private static final String TOPUPREPORT 			= "TOPUPREPORT";
	/**
	 * complete increments this once per receipt it submits. For example, checkAndConsume finding
	 * three owned purchases raises it to 3.
	 */
	private int completeCallCountTotal					= 0;
	/**
	 * Raised on every TOPUPCOMPLETE reply, and on TOPUPREPORT replies only when err_code is 1.
	 * Both counters go to every callback so the caller can compare answered and submitted
	 * completions.
	 */
	private int completeCallCount						= 0;
	private IGTopupView nMainView								= null;
	private IGTopupSelectItemView nItemcodeSelectionView		= null;
	/**
	 * Held weakly so the manager does not keep the Activity alive. get() can return null
	 * afterwards, and only some methods check for that.
	 */
	private WeakReference<Activity> nContext							= null;
	private IGTopupManagerCallback		mCallback			= null;
	/**
	 * Passed to startIntentSenderForResult; onActivityResult ignores results carrying any other
	 * request code.
	 */
	private static final int REQUEST_CODE					= 35352380;
	private IInAppBillingService 		mService			= null;
	private ServiceConnection 			mServiceConn		= null;
	/**
	 * Trans token of the most recent cached transaction. It is used when a reply carries no
	 * readable token: a JSON failure or a cancel without data.
	 */
	private String mLast_trans_token							= null;
	private static final String TOPUPCOMPLETE			= "TOPUPCOMPLETE";
	/**
	 * Maps a trans token (the Play developer payload) to the ids of its purchase, so failure
	 * callbacks can still report txn_id, itemcode, cert and serverid. googleBuy and complete fill
	 * it.
	 */
	private HashMap<String ,TopupTransaction>	cachedTransaction	= new HashMap<String ,TopupTransaction>();
	/**
	 * The transaction built by the last topup call. onServiceConnected reads it when a Google
	 * purchase was deferred.
	 */
	private IGTopup topupinfo = null;
	/**
	 * Set by topup when a Google purchase is requested before the billing service is bound.
	 */
	private boolean callLater = false;
	/**
	 * Set when a consume check is requested before the service is bound.
	 */
	private boolean callLaterConsume = false;

	/**
	 * Initialize the Topup manager. 
	 * @param context Activity which called this manager.
	 * @param callback Callback function.
	 */
	IGTopupManager(Activity context,IGTopupManagerCallback callback){
		Console.d("TOPUP_MANAGER");
		// Checked before anything is stored, so a null Activity fails before the billing service
		// is bound.
		if(context == null) throw new NullPointerException("context cannot be null");
		nContext = new WeakReference<Activity>(context);
		// setCallback throws on null, so every later mCallback call can assume a listener exists.
		setCallback(callback);
		mServiceConn = new ServiceConnection(){

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls see null and defer again through the callLater flags instead of
				// using a dead binder.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if(mService == null){
					Console.e("Google Wallet Service Null");
				}
				else{
					// Replays the purchase that topup deferred, using the transaction saved in
					// topupinfo. Clearing the flag afterwards stops a reconnect from buying twice.
					if(callLater){
						if(SDK.debug) Console.d("Call Google Wallet");
						googleBuy(
								topupinfo.character_id, topupinfo.serverid,
								topupinfo.txn_id, topupinfo.itemcode, topupinfo.getTransToken());
						callLater = false;
					}
					// Runs a consume check that was requested before binding finished.
					if(callLaterConsume){
						checkAndConsume();
						callLaterConsume = false;
					}
				}
			}
		};

		// Both views receive this manager as their listener and report back through
		// onWebTopupComplete and onWebItemcodeSelected.
		nMainView = new IGTopupView(context,this);
		nItemcodeSelectionView = new IGTopupSelectItemView(context,this);

		Console.d("TOPUPMANAGER+BILLING");
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package gives bindService an explicit target.
		// Recent Android versions refuse implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		
		// The bind result is only logged. If binding fails, mService stays null and Google
		// purchases remain deferred.
		boolean pass = context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		Console.d("TOPUPMANAGER+BILLING + "+ pass);
		
	}

	@Override
	public void onWebTopupComplete(String itemcode, String txn_id, String trans_token, String cert, String serverid, int status, String orderid, Double price) {
		// Web top-ups are always recorded in analytics in MYR under the WEBTOPUP affiliate.
		String currency = "MYR";
		String affiliate = "WEBTOPUP";
		
		// Status 1 passes the trans token through. Any other status reports the attempt with a
		// null token after logging a cancellation.
		if(status == 1){
			Activity activity = nContext.get();
			SDK.analytic_purchases(activity, txn_id, currency, itemcode, price, affiliate);
			mCallback.onPaymentComplete(
					trans_token,
					txn_id,
					itemcode,
					cert,
					serverid, status,completeCallCount,completeCallCountTotal);
		}else{
			SDK.analytic_purchase_cancelled(itemcode,price,status);
			
			mCallback.onPaymentComplete(
					null,
					txn_id,
					itemcode,
					cert,
					serverid, status,completeCallCount,completeCallCountTotal);
		}
	}
	
	/**
	 * Returns the first "myr" amount of the matching item in the cached list, or 0 if none
	 * matches. If the cache is missing or unparsable, an exception is caught, a forced refetch of
	 * the list starts, and this call still returns 0.
	 */
	private double getMYRFromItemcode(String itemcode){
		try{
			Gson json = new Gson();
			IGItemCode[] itemcodes = json.fromJson(CacheVariable.getItemCodeList(), IGItemCode[].class);
			for(IGItemCode i : itemcodes){
				if(i.itemcode.equals(itemcode)){
					for(IGItemCodePrice o:i.value){
						if(o.currency.equals("myr")){
							return o.amount;
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			getTopupCodeList(true);
		}
		return 0;
	}
	
	/**
	 * Check for unconsumed item in Google Wallet, and tell SDK to consume it.
	 */
	public void checkAndConsume(){
		// The query needs the bound service, so it is deferred until onServiceConnected.
		if(mService == null){
			callLaterConsume = true;
		}else{
			ArrayList<HashMap<String, String>> purchased_items;
			purchased_items = getPurchasedItem(null);
			// Each owned, unconsumed purchase is resubmitted through complete, using its developer
			// payload as the trans token to find the local row.
			for(HashMap<String, String> item : purchased_items){
				try {
					JSONObject json = new JSONObject(item.get("detail"));
					complete(
							json.getString("orderId"),
							json.getString("purchaseToken"),
							json.getString("developerPayload"),
							json.getString("productId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            // With nothing to consume, status 1 is reported with zero counters so the caller is
            // not left waiting.
            if(purchased_items.size() == 0){
            	mCallback.onPaymentComplete(null,null,null,null,null,1,0,0);
            }
		}
	}

	protected void setCallback(IGTopupManagerCallback callback){
		// The field is assigned before the null check, so a failed call still leaves mCallback
		// null.
		mCallback = callback;
		if(mCallback == null) throw new NullPointerException("Callback function cannot be null");
	}

	@Override
	public void onHttpResponse(HttpPostObject postObject, String result, int status) {
		// Reply to reportFaultTransaction, which is used for purchases with no local transaction
		// row.
		if(postObject.getRequestCode().equals(TOPUPREPORT)){
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("err_code") == 1){
					completeCallCount++;
					// Consumes the Play purchase using the receipt token the server returns. A
					// consume result of 0 gives the SUCCESS code; anything else falls through to
					// the FAILED code.
					int consume_status = consume(json.getJSONObject("data").getString("receipt_token"));
					if(consume_status == 0){
						mCallback.onPaymentComplete(null,null,null,null,null,ERR.ERR_REPORT_FAULT_TOPUP_SUCCESS,completeCallCount,completeCallCountTotal);
						return;
					}
				}else{
					Console.e("Report failed transaction failed.");
				}
				mCallback.onPaymentComplete(null,null,null,null,null,ERR.ERR_REPORT_FAULT_TOPUP_FAILED,completeCallCount,completeCallCountTotal);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(postObject.getRequestCode().equals(TOPUPCOMPLETE)){
			// Counted before parsing, so failed and malformed replies also advance the counter.
			completeCallCount++;
			String trans_token = postObject.getParam("trans_token");
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("err_code") == 1){
					//consume.
					int consume_status = consume(postObject.getParam("receipt_token"));
					if(consume_status == 0){
						Sqlite s = new Sqlite(nContext.get());
						s.delete(postObject.getParam("receipt_token"));
						s.close();
					}
					// From here json points at the data object, which carries the confirmed ids.
					json = json.getJSONObject("data");
					SDK.analytic_purchases(nContext.get(), json.getString("txn_id"), "MYR", json.getString("itemcode"), getMYRFromItemcode(json.getString("itemcode")), postObject.getParam("type"));

					mCallback.onPaymentComplete(
							trans_token,
							json.getString("txn_id"),
							json.getString("itemcode"),
							json.getString("characterid"),
							json.getString("serverid"),
							1, completeCallCount,completeCallCountTotal);
				}else{
					// The server refused the receipt. The cached transaction supplies the ids, and
					// the server's err_code becomes the status.
					TopupTransaction tmp = cachedTransaction.get(trans_token);
					SDK.analytic_purchase_cancelled(tmp.itemcode,getMYRFromItemcode(tmp.itemcode),json.getInt("err_code"));
					mCallback.onPaymentComplete(
							trans_token,
							tmp.txn_id,
							tmp.itemcode,
							tmp.cert,
							tmp.serverid,
							json.getInt("err_code"), completeCallCount,completeCallCountTotal);
				}
			} catch (JSONException e) {
				Console.d(result);
				e.printStackTrace();
				// The reply could not be read, so the last cached token is the best match for
				// which purchase failed.
				TopupTransaction tmp = cachedTransaction.get(mLast_trans_token);
				if(tmp != null){
					SDK.analytic_purchase_cancelled(tmp.itemcode,getMYRFromItemcode(tmp.itemcode),ERR.ERR_DECODING_RESPONSE);
					
					mCallback.onPaymentComplete(
							null,
							tmp.txn_id,
							tmp.itemcode,
							tmp.cert,
							tmp.serverid,
							ERR.ERR_DECODING_RESPONSE, completeCallCount,completeCallCountTotal);
				}else{
					mCallback.onPaymentComplete(
							null,
							null,
							null,
							null,
							null,
							ERR.ERR_DECODING_RESPONSE, completeCallCount,completeCallCountTotal);
				}
			}
		}
		// A successful list is re-serialized into CacheVariable, which the price, game-point and
		// MOL lookups all read later.
		if(postObject.getRequestCode().equals(TOPUPLIST)){
			try{
				Gson gson = new Gson();
				Type type = new TypeToken<ServerResponse<TopupCodeList>>(){}.getType();
				ServerResponse<TopupCodeList> datas = gson.fromJson(result, type);
				
				if(datas != null && datas.err_code == 1){
					CacheVariable.setItemCodeList(gson.toJson(datas.data.itemcodes));
					mCallback.onTopupCodeListReturns(datas.data.itemcodes,datas.err_code);
				}else{
					mCallback.onTopupCodeListReturns(null,ERR.ERR_DECODING_RESPONSE);
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				mCallback.onTopupCodeListReturns(null,ERR.ERR_DECODING_RESPONSE);
			}
		}
	}

	/**
	 * Show the item selection screen.
	 * 
	 * @param level player level. It is compared against the magic number: if the magic number is above 0 and not greater than this level, or the Play Store is missing, the promo is shown.
	 */
	public void showItemcodeSelection(long level){
		// The promo is shown (1) when the magic number is positive and at or below the level, or
		// when there is no Play Store. For example, magic number 10 with level 12 shows it; level
		// 5 with the Play Store present does not. This is the same condition that makes topup
		// choose mweb.
		int showPromo = 0;
		long magicnum = CacheVariable.getMagicNumber();
		Console.d("Megicnum:"+level+">"+magicnum);

		if((magicnum <= 0 || magicnum > level) && Util.isPlayStoreExists()) showPromo = 0; 
		else{
			Console.d("MagicNum:"+level+","+Util.isPlayStoreExists());
			showPromo = 1;
		}
		if(Util.hasConnection()){
			nItemcodeSelectionView.show(showPromo);
		}else{
			// Without a connection the view is not shown, and the selection callback reports
			// ERR_NO_INTERNET.
			mCallback.onItemCodeSelected(null,ERR.ERR_NO_INTERNET);
		}
	}

	/**
	 * Get list of supported direct top-up item code (Non-IGI product). Please call this one in your Activity#onCreate or 
	 * whenever it is necessary. 
	 */
	public void getTopupCodeList(){
		this.getTopupCodeList(false);
	}

	/**
	 * Get list of supported direct top-up item code (Non-IGI product). Please call this one in your Activity#onCreate or 
	 * whenever it is necessary. 
	 * 
	 * @param force if it is false then this method will return cached item-code list. If force = true then IGI SDK will discard cached item-code and retrieve from IGI server.
	 */
	public void getTopupCodeList(boolean force){
		// Logged on every call, including calls answered from the cache.
		SDK.analytic_purchase_show();
		
		String cacheItemcodeList = CacheVariable.getItemCodeList();
		// The server is queried when the cache has expired, is missing, or force is set. Otherwise
		// the cached JSON is returned.
		if(CacheVariable.getItemCodeListExp() < System.currentTimeMillis() || cacheItemcodeList == null || force == true){
			if(Util.hasConnection()){
				String pToken = CacheVariable.getLastToken();
				// A session token is required to fetch the list. Without one the caller gets
				// ERR_UUID_NULL.
				if(pToken == null && mCallback != null){
					mCallback.onTopupCodeListReturns(null,ERR.ERR_UUID_NULL);
				}else{
					HttpPostObject post = new HttpPostObject(Properties.getAPITopupListURL(),this,TOPUPLIST);
					post.putParam("sessionid", pToken);
					Util.httpPost(post);
				}
			}else{
				// When offline, an expired cache is still returned if one exists. Only a missing
				// cache gives ERR_NO_INTERNET.
				if(cacheItemcodeList == null){
					mCallback.onTopupCodeListReturns(null,ERR.ERR_NO_INTERNET);
				}else{
					getCacheTopupCodeList(cacheItemcodeList);
				}
			}
		}else{
			getCacheTopupCodeList(cacheItemcodeList);
		}
	}
	
	/**
	 * Parses the cached JSON and reports it with status 1. If parsing fails, a forced server fetch
	 * is triggered instead.
	 */
	private void getCacheTopupCodeList(String cacheItemcodeList){
		try{
			Gson json = new Gson();
			mCallback.onTopupCodeListReturns(json.fromJson(cacheItemcodeList, IGItemCode[].class),1);
		}catch(Exception e){
			e.printStackTrace();
			getTopupCodeList(true);
		}
	}
	
	/**
	 * Opens the Play purchase screen. The host Activity must forward its onActivityResult to this
	 * class for REQUEST_CODE, or the purchase is never completed.
	 */
	private void triggerBuy(PendingIntent pendingIntent) throws IntentSender.SendIntentException{
		Activity activity = nContext.get();
		activity.startIntentSenderForResult(
				pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(),
				0, 0,
				0);
	}

	/**
	 * Start billing process.
	 * @param level character level of your user. Set 0 if the game didn't use character system.
	 * @param itemcode item code that you want to purchase.
	 * @param txn_id unique transaction id. Please make sure it is unique.
	 * @param cert character id of the user. If you game doesn't use character system then please set empty string ("").
	 * @param serverid server id of your user. If your user is playing your game and there is more than 1 server then set the server id. Else please set empty string ("").
	 */
	public void topup(long level, String itemcode, String txn_id, String cert, String serverid){
		// An empty or null item code is logged as "web_all" with price 0, matching the web flow
		// where the user picks an item later.
		if(itemcode != null && ! "".equals(itemcode)){
			SDK.analytic_purchase_initiated(itemcode,getMYRFromItemcode(itemcode));
		}else SDK.analytic_purchase_initiated("web_all",0);
		
		long magicnum = CacheVariable.getMagicNumber();
		String paymentType = "google";
		Console.e("Megicnum2:"+level+">"+magicnum);

		// Switches to the web view once the level reaches a positive magic number, or when there
		// is no Play Store. For example, magic number 10 with level 10 gives mweb.
		if((magicnum > 0 && level >= magicnum) || !Util.isPlayStoreExists()){
			Console.e("MagicNum:"+level+","+Util.isPlayStoreExists());
			paymentType = "mweb";
		} 
		// Play billing needs a concrete product, so an empty item code is rejected with
		// ERR_NO_PROMO_AVAILABLE and zero counters.
		if(paymentType.equals("google") && (itemcode == null || "".equals(itemcode))){
			mCallback.onPaymentComplete(null, txn_id, itemcode, cert, serverid, ERR.ERR_NO_PROMO_AVAILABLE, 0, 0);
		}else {
			// When MOL is configured it overrides both google and mweb, whatever the level.
			if(Properties.isMol()){
				if(Properties.isMolSandbox()){
					MOLPayment.setTestMode(true);
				}
				Console.d("ignore magic number, coz it's MOL");
				paymentType = "mol.mobile";
			}
			Console.e(paymentType);
			if(Util.hasConnection()){
				//insert a transaction
				topupinfo = new IGTopup();
				topupinfo.character_id = cert;
				topupinfo.serverid = serverid;
				topupinfo.itemcode = itemcode;
				topupinfo.txn_id = txn_id;
				// MOL needs an integer amount. The item's MYR price is multiplied by 100 and
				// truncated, and the amount is appended to the item code. For example, an item
				// priced 4.90 becomes "gem100::490".
				if(paymentType.equals("mol.mobile")){
					String cacheItemcodeList = CacheVariable.getItemCodeList();
					Gson json = new Gson();
					IGItemCode[] igItemcode = json.fromJson(cacheItemcodeList, IGItemCode[].class);
					double prices = 0.00d;
					if(!"".equals(topupinfo.itemcode)){
						// Unlike getMYRFromItemcode, this loop has no break, so the last "myr"
						// price of the item wins.
						for(int i=0;i<igItemcode.length;i++){
							if(igItemcode[i].itemcode.equals(topupinfo.itemcode)){
								Console.d("found itemcode");
								for(int j=0;j<igItemcode[i].value.length;j++){
									if(igItemcode[i].value[j].currency.equals("myr")){
										prices = igItemcode[i].value[j].amount;
									}
								}
							}
						}
					}
					topupinfo.amount = (int)(100*prices);
					topupinfo.itemcode = topupinfo.itemcode+"::"+topupinfo.amount;
				}
				
				Sqlite db = new Sqlite(StaticHolder.getContext());
				Console.d(txn_id+":"+db.isTxnIDExist(txn_id));
				// txn_id must be unique. A repeat is refused with ERR_DUPLICATE_TXN_ID before any
				// payment screen opens.
				if(!db.isTxnIDExist(txn_id)){
					// The row is written before payment starts so that complete can later find it
					// by trans token and send the stored ids to the server.
					if(db.insert(topupinfo)){
						if(paymentType.equals("mweb")){
							nMainView.show(topupinfo.itemcode,topupinfo.txn_id, topupinfo.character_id, topupinfo.serverid);
						}else{
							if(SDK.debug) Console.d("Saving Transaction Info");
							if(paymentType.equals("mol.mobile")){
								molBuy(
									topupinfo.character_id, topupinfo.serverid,
									topupinfo.txn_id, topupinfo.itemcode,topupinfo.amount, topupinfo.getTransToken());
							}else{
								if(mService != null){
									googleBuy(
										topupinfo.character_id, topupinfo.serverid,
										topupinfo.txn_id, topupinfo.itemcode, topupinfo.getTransToken());
								}else{
									// The service is not bound yet. onServiceConnected will call
									// googleBuy with the topupinfo saved above.
									callLater = true;
								}
							}
						}
					}else{
						Console.w("Sqlite insertion error.");
						SDK.analytic_purchase_cancelled(itemcode,getMYRFromItemcode(itemcode),ERR.ERR_SAVING_TRANSACTION_INFO_ERROR);
						mCallback.onPaymentComplete(
								null,
								txn_id,
								itemcode,
								cert,
								serverid,
								ERR.ERR_SAVING_TRANSACTION_INFO_ERROR, completeCallCount,completeCallCountTotal);
					}
				}else{
					mCallback.onPaymentComplete(
							null,
							txn_id,
							itemcode,
							cert,
							serverid,
							ERR.ERR_DUPLICATE_TXN_ID, completeCallCount,completeCallCountTotal);
				}
				// Closed on both the insert and duplicate paths.
				db.close();
			}else{
				SDK.analytic_purchase_cancelled(itemcode,getMYRFromItemcode(itemcode),ERR.ERR_NO_INTERNET);
				
				mCallback.onPaymentComplete(
						null,
						txn_id,
						itemcode,
						cert,
						serverid,
						ERR.ERR_NO_INTERNET, completeCallCount,completeCallCountTotal);
			}
		}
	}

	/**
	 * Calls the billing API at version 3. Returns -1 if the remote call throws; otherwise it
	 * returns the service's response code.
	 */
	private int consume(String token) {
		Console.d("Consume item");
		Activity activity = nContext.get();
		int response = -1;

		try {
			response = mService.consumePurchase(3, activity.getPackageName(), token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * After this, nContext.get() returns null, so null-checking methods stop acting.
	 */
	public void onDestroy() {
		if (mServiceConn != null) {
			nContext.get().unbindService(mServiceConn);
		}
		nContext.clear();
	}

	/**
	 * Finds the local row by trans token and, if found, posts its stored ids with the receipt. If
	 * no row exists, the receipt goes to reportFaultTransaction instead. The total counter rises
	 * on both paths.
	 */
	private void complete(String receipt, String receipt_token, String trans_token, String itemcode){
		String pToken = CacheVariable.getLastToken();
		String type = "google";
		HttpPostObject post = new HttpPostObject(Properties.getAPITopupURL(),this,TOPUPCOMPLETE);
		post.putParam("sessionid", pToken); //current sessionid);
		post.putParam("receipt_token", receipt_token);
		post.putParam("receipt", receipt);
		post.putParam("trans_token", trans_token);
		Sqlite s = new Sqlite(nContext.get());
		HashMap<String, String> data = s.get(trans_token);
		completeCallCountTotal++;
		if(data != null){
			double price = getMYRFromItemcode(data.get("itemcode"));
			SDK.analytic_purchase(data.get("itemcode"),price);
			TopupTransaction transaction = new TopupTransaction();
			transaction.cert = data.get("characterid");
			transaction.serverid = data.get("serverid");
			transaction.txn_id = data.get("txn_id");
			transaction.itemcode = data.get("itemcode");
			// Cached so that TOPUPCOMPLETE failure replies can report this purchase's ids.
			cachedTransaction.put(trans_token, transaction);
			mLast_trans_token = trans_token;
			post.putParam("itemcode", data.get("itemcode"));
			post.putParam("txn_id", data.get("txn_id"));
			if(!Properties.isMol()){
				post.putParam("type", type); 
			}else{
				// MOL purchases with an empty stored item code are sent as pin pay with item code
				// "-"; others are sent as wallet pay.
				if("".equals(data.get("itemcode"))){
					post.putParam("type","mol.m.pinpay"); 
					post.putParam("itemcode","-"); 
				}else{
					post.putParam("type","mol.m.walletpay"); 
				}
			}
			post.putParam("characterid", data.get("characterid")); 
			post.putParam("serverid", data.get("serverid")); 
			post.putParam("time", data.get("time")); 
			Util.httpPost(post);
		}else{
			reportFaultTransaction(receipt, receipt_token, itemcode);
		}
		s.close();
	}
	
	/**
	 * Sends receipts with no local transaction row to the report URL, tagged with the game id. The
	 * reply is handled in the TOPUPREPORT branch.
	 */
	private void reportFaultTransaction(String receipt, String receipt_token,String itemcode){
		String mURL = Properties.getAPITopupReportURL();
		HttpPostObject post = new HttpPostObject(mURL,this,TOPUPREPORT);
		post.putParam("game", Properties.getGameID());
		post.putParam("receipt_token", receipt_token);
		post.putParam("receipt", receipt);
		post.putParam("itemcode", itemcode);
		post.putParam("sessionid", CacheVariable.getLastToken());
		Util.httpPost(post);
	}

	/**
	 * Used when the Play Store returns no buy intent. It submits only the first owned purchase
	 * whose productId matches, and defers if the service is unbound.
	 */
	private void checkAndConsumeItem(String itemcode){
		if(mService != null){
			ArrayList<HashMap<String, String>> purchased_items = getPurchasedItem(null);
			JSONObject json;
			for(HashMap<String, String> item : purchased_items){
				try {
					json = new JSONObject(item.get("detail"));
					if(json.get("productId") != null && json.get("productId").equals(itemcode)){
						complete(
								json.getString("orderId"),
								json.getString("purchaseToken"),
								json.getString("developerPayload"),
								json.getString("productId"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			callLaterConsume = true;
		}
	}
	
	private void molBuy(String cert, String serverid, String txn_id,String itemcode,int amount, String developerPayload){
		Activity activity = nContext.get();
		int status = 1;

		if(activity != null){
			// An empty item code goes to pinPay, which takes no amount. Otherwise walletPay gets
			// the amount (100 times the MYR price) and uses the item code as the description.
			if(itemcode.equals("")){
				MOLPayment moP = new MOLPayment(activity,Properties.getMOLKey(),Properties.getMOLCode());
				Bundle pinPayData = new Bundle();
			    pinPayData.putString("referenceId", developerPayload);
			    pinPayData.putString("currencyCode", "MYR");
			    pinPayData.putString("customerId", cert);
			    try{
			    	moP.pinPay(activity, pinPayData, this);
			    }catch(Exception e){
			    	status = ERR.ERR_UNKNOWN;
			    	showInfo(e.getMessage());
			    }
			}else{
				MOLPayment moP = new MOLPayment(activity,Properties.getMOLKey(),Properties.getMOLCode());
			    Bundle walletPayData = new Bundle();
			    walletPayData.putString("referenceId", developerPayload);
			    walletPayData.putInt("amount", amount);
			    walletPayData.putString("currencyCode", "MYR");
			    walletPayData.putString("description", itemcode);
			    walletPayData.putString("customerId", cert);
			    try {
			    	moP.walletPay(activity, walletPayData, this);
				} catch (Exception e) {
					e.printStackTrace();
					status = ERR.ERR_UNKNOWN;
					showInfo(e.getMessage());
				}
			}
		}else status = ERR.ERR_UNKNOWN;

		// A launched payment keeps status 1 and reports later through onBack. Only failures to
		// launch call back here.
		if(mCallback != null && status != 1){
			SDK.analytic_purchase_cancelled(itemcode,getMYRFromItemcode(itemcode),status);
			mCallback.onPaymentComplete(
					null,
					txn_id,
					itemcode,
					cert,
					serverid,
					status, completeCallCount,completeCallCountTotal);
		}
	}
	
	/**
	 * Shown only while the Activity is still alive.
	 */
	private void showInfo(String con){
		Activity activity = nContext.get();
		if (activity != null){
			AlertDialog alert = new AlertDialog.Builder(activity)
													.setTitle("Payment Result")
													.setMessage(con)
													.setPositiveButton("OK", null)
													.show();
		}
	}

	private void googleBuy(String cert, String serverid, String txn_id,
			String itemcode, String developerPayload) {
		Activity activity = nContext.get();
		int status = 1;

		if(activity != null){
			TopupTransaction transaction = new TopupTransaction();
			transaction.cert = cert;
			transaction.serverid = serverid;
			transaction.txn_id = txn_id;
			transaction.itemcode = itemcode;
			// Cached under the developer payload before the buy intent is requested, so
			// onActivityResult can map the result back to these ids.
			cachedTransaction.put(developerPayload, transaction);
			mLast_trans_token = developerPayload;
			Bundle buyIntentBundle;
			try {
				// The developer payload is the transaction's trans token. Play returns it with the
				// purchase, and complete uses it to find the Sqlite row.
				buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
						itemcode, "inapp", developerPayload);

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (pendingIntent != null) {
					Console.d("Google Wallet Pending");
					triggerBuy(pendingIntent);
				}else{
					//Google can return pendingIntent = null if user has purchased the item.
					Console.d("Google Wallet CheckandConsume");
					checkAndConsumeItem(itemcode);
				}
			} catch (RemoteException e) {
				status = ERR.ERR_UNKNOWN;
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				status = ERR.ERR_UNKNOWN;
				e.printStackTrace();
			}
		}else status = ERR.ERR_UNKNOWN;

		// Success means only that the purchase screen opened or a consume was started. The real
		// outcome arrives later.
		if(mCallback != null && status != 1){
			SDK.analytic_purchase_cancelled(itemcode,getMYRFromItemcode(itemcode),status);
			mCallback.onPaymentComplete(
					null,
					txn_id,
					itemcode,
					cert,
					serverid,
					status, completeCallCount,completeCallCountTotal);
		}
	}

	/**
	 * Returns the "game" amount of the matching cached item, keeping the last one if there are
	 * several. Returns 0 when the item code or cache is null or empty, or when parsing fails.
	 */
	public static double getGamePointFromItemcode(String itemcode){
		double result = 0.00;
		
		//Get Cache Itemcode List
		String cacheItemcodeList = CacheVariable.getItemCodeList();
		if(itemcode != null){
			if(cacheItemcodeList != null){
				try{
					if(!"".equals(cacheItemcodeList)){
						Gson json = new Gson();
						IGItemCode[] itemcodes = json.fromJson(cacheItemcodeList, IGItemCode[].class);
						for(IGItemCode i : itemcodes){
							if(itemcode.equals(i.itemcode)){
								for(IGItemCodePrice o:i.value){
									if(o.currency.equals("game")){
										result = o.amount;
									}
								}
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Collects every cached item code. If parsing fails, a forced refetch starts and the codes
	 * gathered so far are returned.
	 */
	private ArrayList<String> getProductListForInMobi(){
		ArrayList<String> result = new ArrayList<String>();
		String cacheItemcodeList = CacheVariable.getItemCodeList();
		try{
			Gson json = new Gson();
			IGItemCode[] itemcodes = json.fromJson(cacheItemcodeList, IGItemCode[].class);
			for(IGItemCode i : itemcodes){
				result.add(i.itemcode);
			}
		}catch(Exception e){
			e.printStackTrace();
			getTopupCodeList(true);
		}
		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// Read before the result check. A non-OK result skips any use of it.
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == Activity.RESULT_OK) {
				try {
					Console.d("Purchase onActivityResult");
					JSONObject jo = new JSONObject(purchaseData);
					Console.d("Purchase State: "+jo.getInt("purchaseState"));
					// purchaseState 0 completes the purchase. A positive state is reported as a
					// user cancel; a negative one as an unconsumed purchase.
					if(jo.getInt("purchaseState") == 0){
						complete(
								jo.getString("orderId"),
								jo.getString("purchaseToken"),
								jo.getString("developerPayload"),
								jo.getString("productId"));
					}else{
						if(jo.getInt("purchaseState") > 0){
							TopupTransaction tmp = cachedTransaction.get(jo.getString("developerPayload"));
							
							SDK.analytic_purchase_cancelled(tmp.itemcode,getMYRFromItemcode(tmp.itemcode),ERR.ERR_USER_CANCEL);
			
							mCallback.onPaymentComplete(
									null,
									tmp.txn_id,
									tmp.itemcode,
									tmp.cert,
									tmp.serverid,
									ERR.ERR_USER_CANCEL, completeCallCount,completeCallCountTotal);
						}else{
							TopupTransaction tmp = cachedTransaction.get(jo.getString("developerPayload"));
							SDK.analytic_purchase_cancelled(tmp.itemcode,getMYRFromItemcode(tmp.itemcode),ERR.ERR_PURCHASED_ITEM_NOT_CONSUMED);
						
							mCallback.onPaymentComplete(
									null,
									tmp.txn_id,
									tmp.itemcode,
									tmp.cert,
									tmp.serverid,
									ERR.ERR_PURCHASED_ITEM_NOT_CONSUMED, completeCallCount,completeCallCountTotal);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();		
					// An unreadable purchase payload is treated as a cancel of the last cached
					// transaction.
					cancelTopupWithoutData();
				}

			} else {
				// Any non-OK result, such as the user backing out, is reported as a cancel.
				cancelTopupWithoutData();
			}
		}
	}

	private void cancelTopupWithoutData() {
		// There is no purchase data to identify the transaction, so the most recently cached token
		// is used. Without one, all ids are null.
		TopupTransaction tmp = cachedTransaction.get(mLast_trans_token);
		if(tmp != null){
			SDK.analytic_purchase_cancelled(tmp.itemcode,getMYRFromItemcode(tmp.itemcode),ERR.ERR_USER_CANCEL);
			mCallback.onPaymentComplete(
					null,
					tmp.txn_id,
					tmp.itemcode,
					tmp.cert,
					tmp.serverid,
					ERR.ERR_USER_CANCEL, completeCallCount,completeCallCountTotal);
		}else{
			mCallback.onPaymentComplete(
					null,
					null,
					null,
					null,
					null,
					ERR.ERR_USER_CANCEL, completeCallCount,completeCallCountTotal);
		}
	}

	/**
	 * Pages through owned in-app purchases by following the continuation token recursively. Each
	 * signature is paired with its purchase data by index. A non-zero response, a RemoteException
	 * or a null Activity gives an empty list or a partial one.
	 */
	private ArrayList<HashMap<String, String>> getPurchasedItem(String continuationToken){
		Activity activity = nContext.get();
		ArrayList<HashMap<String, String>> purchased_list = new ArrayList<HashMap<String, String>>();

		int response;
		if(activity != null){
			try {
				Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(),"inapp", continuationToken);

				response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
							"INAPP_PURCHASE_DATA_LIST");

					ArrayList<String> signatureList =
							ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					String nextToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					for (int i = 0; i < purchaseDataList.size(); ++i) {
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("signature", signatureList.get(i));
						item.put("detail",purchaseDataList.get(i));
						purchased_list.add(item);
					}

					if(nextToken != null){
						purchased_list.addAll(getPurchasedItem(nextToken));
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return purchased_list;
	}

	@Override
	public void onWebItemcodeSelected( String itemcode, int status) {
		// Passes the web selection straight to the caller.
		mCallback.onItemCodeSelected(itemcode, status);
	}

	@Override
	public void onBack(int action, Bundle data) {
		String message = data.getString("resultInfo");
		// Only result code A10000 leads to completion. The message is shown whatever the result.
		if(data.getString("result").equals("A10000")){
			String trans_token = data.getString("referenceId");
			int amount = data.getInt("amount");
			String receipt = data.getString("paymentId");
			// referenceId is the trans token that molBuy sent as its payload. The amount goes in
			// the receipt_token slot, and the item code is left empty.
			complete(receipt, ""+amount, trans_token, "");
		}
		showInfo(message);
	}
}
