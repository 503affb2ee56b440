/*
 * Connects the game's doActionByData commands to the SDK for login, top-up and analytics. Each
 * command becomes a Handler message whose what code picks the action, and handleMessage then runs
 * it on the handler's thread. Login results come back to onActivityResult and are verified by a
 * POST to the login server. Verified user fields are stored in static fields, and message 0 then
 * queues JniHelper.doReturnCallFunc on the GL thread. Top-up results are forwarded to the pay
 * server and shown as toasts; unconsumed purchases start a pending-transaction flow that returns
 * under REQUEST_CODE_TOPUP_RETRY.
 */
package com.zenneno.club;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenneno.JniHelper;
import com.zenneno.SDKActivity;
import com.beltania.sdk.ERR;
import com.beltania.sdk.SDK;
import com.beltania.sdk.model.IGLoginResult;
import com.beltania.sdk.model.IGTopupResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.Header;
import org.cocos2dx.cpp.HXTools;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity  extends SDKActivity {
	public static final int REQUEST_UPLOAD_HEAD_IMAGE = 10001;	// 上传头像
	/**
	 * When this is 1 at onResume, it is reset to 0 and the native callback fires once.
	 */
	public static int uploadStatus = 0;			// 头像上传状态
	
	//用户属性	
	private static String ig_userId = "";
	/**
	 * Static, so these values outlive the activity instance; they stay empty until a login
	 * verification returns err_code "1", and getUUID and the other getters read them.
	 */
	private static String ig_platform = "";
	private static String ig_name = "";
	private static String ig_gender = "";
	private static String ig_avatar = "";
	private static String ig_status = "";
	private static String ig_err_code = "";
	
	private static long productValue = 0;//产品价格
	/**
	 * Hands the comma-separated pay request from startPay to doPayAction through message 4.
	 */
	private static String payParam = "";//支付上传参数
	private static float price = 0.0f;//产品价格
	
	//是否是中文语言
	public static boolean lanflag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the device language before super.onCreate, so Config.language is set before the
		// base activity starts.
		lanflag = HXTools.isZh(this);
		System.out.println("===================获取语言环境,替换语言变量"+lanflag);
		Config.language = lanflag;
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 页面切换回来执行
	 * */
	public void onResume(){
		super.onResume();
		System.out.println(" main activity on resume" );		
		// 上传头像执行回调
		if( uploadStatus == 1 ){
			// Cleared before the callback so a later resume does not fire it again.
			uploadStatus = 0;
			JniHelper.doReturnCallFunc();
		}
		
	}
	
	public void onPause(){
		super.onPause();
		System.out.println(" main activity on pause" );
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void startPay( String param ){
		System.out.println("mainActivity startPay ....... param: " + param );
		payParam = param;
		// Sending a message defers the top-up to handleMessage case 4, which reads payParam on the
		// handler's thread.
		handler.sendEmptyMessage(4);
	}
	
	@Override
	public void startUploadHeadImage( String uid ){
		Intent intent = new Intent();
		// Started with startActivity, not for a result, so UploadActivity's completion is seen
		// only through uploadStatus on resume.
		intent.setClass(this,UploadActivity.class);
		intent.putExtra("userId", uid );
		startActivity(intent);
	}
	
	@Override
	public String doLogin( String loginType ) {
		// "ig" offers all login platforms, "fb" only Facebook and "gg" only Google; any other
		// value sends nothing but still returns "true".
		if( "ig".equals( loginType )){
			handler.sendEmptyMessage(1);
		}else if( "fb".equals( loginType )){
			handler.sendEmptyMessage(2);
		}else if( "gg".equals( loginType )){
			handler.sendEmptyMessage(3);
		}
		
		return "true";
		
	}

	@Override
	public void screenStart(String params) {
		// Analytics hooks wrap their string in msg.obj under codes 6 to 9, which handleMessage
		// casts back to String.
		Message msg = new Message();
		msg.what = 6;
		msg.obj = params;
		handler.sendMessage(msg);
	}

	@Override
	public void screenEnd(String params) {
		Message msg = new Message();
		msg.what = 7;
		msg.obj = params;
		handler.sendMessage(msg);
	}

	@Override
	public void googleEvent(String params) {
		Message msg = new Message();
		msg.what = 8;
		msg.obj = params;
		handler.sendMessage(msg);
	}

	@Override
	public void timeAnalytic(String params) {
		Message msg = new Message();
		msg.what = 9;
		msg.obj = params;
		handler.sendMessage(msg);
	};

	@Override
	public String getUUID() {
		return ig_userId;
	}
	
	@Override
	public String getUserName() {
		return ig_name;
	}

	@Override
	public String getGender() {
		// "male" gives "1"; every other value, "female" and empty included, gives "0".
		return "male".equals(ig_gender)?"1":"female".equals(ig_gender)?"0":"0";
	}

	@Override
	public String getPlatform() {
		return ig_platform;
	}

	@Override
	public String getPicUrl() {
		return ig_avatar;
	}

	@Override
	public String getAccountStatus() {
		return ig_status;
	}

	private void doPayAction() {
		// payParam = userId,计费点id,产品价格
		String[] payParams = payParam.split(",");
		String userid = payParams[0];
		String itemCode = payParams[1];
		if( itemCode.equals("18") ){
			itemCode = "casino.adr.usd2.99";
		}else if( itemCode.equals("19") ){
			itemCode = "casino.adr.usd9.99";
		}else if( itemCode.equals("20") ){
			itemCode = "casino.adr.usd49.99";
		}else if( itemCode.equals("21") ){
			itemCode = "casino.adr.usd199.99";
		}else if( itemCode.equals("22") ){
			itemCode = "casino.vc.usd2.99";
		}else if( itemCode.equals("23") ){
			itemCode = "casino.adr.pro.usd2.99";
		}else if( itemCode.equals("24") ){
			itemCode = "casino.adr.pro.usd9.99";
		}else if( itemCode.equals("25") ){
			itemCode = "casino.adr.pro.usd49.99";
		}else if( itemCode.equals("26") ){
			itemCode = "casino.adr.pro.usd199.99";
		}
		
		int level =  1;
		productValue = Long.valueOf(payParams[2]);
		// A fresh random UUID gives each top-up its own transaction id.
		String newtrans = UUID.randomUUID().toString();
		
		// The result comes back to onActivityResult under SDK.REQUEST_CODE_TOPUP.
		SDK.startActivityForTopup(MainActivity.this, SDK.REQUEST_CODE_TOPUP, level, itemCode, newtrans ,userid, "");//SDK计费接口
	}
	
	private void doScreenStart(String name) {
		SDK.analytic_screenStart(this, name);
	}

	private void doScreenEnd(String name) {
		SDK.analytic_screenEnd(this, name);
	}

	private void doTimeAnalytic(String params) {
		// params = category,loadtime,name,label
		String category = params.split(",")[0];
		// For "load,1200,menu,first" this yields category load, loadtime 1200, name menu and label
		// first; fewer than four fields or a non-numeric second field throws.
		long loadtime = Long.valueOf(params.split(",")[1]);
		String name = params.split(",")[2];
		String label = params.split(",")[3];
		SDK.analytic_timing(this, category, loadtime, name, label);
	}
	
	private void ggEventAnalytic(String params) {
		// params = category,action,label,value
		String category = params.split(",")[0];
		String action = params.split(",")[1];
		String label = params.split(",")[2];
		// For "ui,click,buy,3" this yields action click, label buy and value 3; the fourth field
		// must parse as a long.
		long value = Long.valueOf(params.split(",")[3]);
		SDK.analytic_event(this, category, action, label, value);
	}

	//支付成功后通知服务器
	protected void notifyPayDetailToServer(String trans_token,
			String txn_id, String itemcode, String character_id, String server_id) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		try {
			// A failure while adding a parameter is only printed, and the POST still goes out with
			// whatever was added.
			params.put("trans_token", trans_token);
			params.put("txn_id", txn_id);
			params.put("itemcode", itemcode);
			params.put("character_id", character_id);
			params.put("server_id", server_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These toasts follow the server reply; onActivityResult already shows its own success
		// toast before this reply arrives.
		client.post(Config.HttpPayServer, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject resp) {
				if(Config.language){
					Toast.makeText(MainActivity.this, "充值成功！", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(MainActivity.this, "Recharge success!", Toast.LENGTH_LONG).show();
				}
				
			};
			
			public void onFailure(Throwable e, JSONObject errorResponse) {
				if( Config.language ){
					Toast.makeText(MainActivity.this, "充值失败! ", Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(MainActivity.this, "Recharge failure! ", Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}
	
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs the
	 * activity, and every what code below runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
		     switch(msg.what) {
		        case 0:
		        	//callback
		        	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							
							JniHelper.doReturnCallFunc();
						}
					});
		            break;
		        case 1:
		        	System.out.println("ig多登入入口选择 1  #######################################");
					// Codes 1 to 3 differ only in which login platform the SDK screen offers; each
					// returns under REQUEST_CODE_LOGIN.
					SDK.startActivityForLogin( MainActivity.this, SDK.REQUEST_CODE_LOGIN, SDK.LOGIN_PLATFORM.all );
		        	break;
		        case 2:
		        	SDK.startActivityForLogin( MainActivity.this, SDK.REQUEST_CODE_LOGIN, SDK.LOGIN_PLATFORM.fb );
		        	break;
		        case 3:
		        	SDK.startActivityForLogin( MainActivity.this, SDK.REQUEST_CODE_LOGIN, SDK.LOGIN_PLATFORM.google );
		        	break;
		        case 4:
		        	doPayAction();
		        	break;
		        case 5:
		        	//callback
		        	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							
							JniHelper.doReturnCallFunc();
						}
					});
		            break;
		        case 6:
					String strName=(String)msg.obj;
					doScreenStart(strName);
					break;
					
				case 7:
					String strName1=(String)msg.obj;
					doScreenEnd(strName1);
					break;
				case 8:
					String strParams = (String)msg.obj;
					ggEventAnalytic(strParams);
					break;
				case 9:
					String params = (String)msg.obj;
					doTimeAnalytic(params);
					break;
		     }
		 }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 登入返回
		if( requestCode == SDK.REQUEST_CODE_LOGIN && data != null ){
			
			//登录返回对象
			final IGLoginResult result = (IGLoginResult) data
					.getSerializableExtra("result");

			// Status 1 means the SDK login succeeded; its session id still has to be checked by
			// the club server.
			if (result.status == 1) {
				// 登录成功
					String sessionid = result.sessionid;
					
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					
					try {
						params.put("sessionId",sessionid);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					
					try {
						//登录验证
						client.post(Config.HttpLoginServer, params, new JsonHttpResponseHandler() {
							
							public void onSuccess(JSONObject resp) {
								try {
									//返回0,登入错误，1登入成功，2参数非法
									ig_err_code = resp.getString("err_code");
									// Any err_code other than "1" leaves the stored user fields as
									// they were.
									if( !"1".equals(ig_err_code) ){
										System.out.println("=============+"+Config.language);
										if(Config.language){
											Toast.makeText(MainActivity.this, "登入失败,请稍候再次尝试! ", Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(MainActivity.this, "Login failed, please try again later! ", Toast.LENGTH_LONG).show();
										}
										
									}else{
										//用户属性
										ig_userId = resp.getString("user_id");
										ig_name = resp.getString("name");
										ig_gender = resp.getString("gender");
										ig_platform = resp.getString("platform");
										ig_avatar = resp.getString("avatar");
										// Every field is assigned before the finally block sends
										// message 0, so getters called after the native callback
										// return the new user; a missing key throws JSONException
										// and stops the assignments partway.
										ig_status = resp.getString("status");
										if(Config.language){
											Toast.makeText(MainActivity.this, "登入成功! ", Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(MainActivity.this, "Login successed! ", Toast.LENGTH_LONG).show();
										}
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}finally{
									
									// Runs on success, on a rejected login and on a JSON error
									// alike, so the native side always gets its callback once the
									// reply is parsed.
									handler.sendEmptyMessage(0);
								}
							}
							
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								//登录错误码
								System.out.println("statusCode: "
										+ statusCode);
								// Sends the callback before the toast so the game is notified of
								// the failure as well.
								handler.sendEmptyMessage(0);
								if( Config.language ){
									Toast.makeText(
											MainActivity.this,
											"登入失败,请稍候再次尝试!",
											Toast.LENGTH_SHORT)
											.show();	
								}else{
									Toast.makeText(
											MainActivity.this,
											"Login failed, please try again later! ",
											Toast.LENGTH_LONG)
											.show();
								}
								
							}

							
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Covers an exception thrown by post itself, so the native callback still
						// fires on this path.
						handler.sendEmptyMessage(0);
					}
				

			} else {
				if( Config.language ){
					Toast.makeText(
							this,
							"登入失败,请稍后再尝试登入!", 
							Toast.LENGTH_LONG)
							.show();
				}else{
					Toast.makeText(
							this,
							"Login failed, please try again later! ", 
							Toast.LENGTH_LONG)
							.show();
				}
					
				// A failed SDK login also ends with the native callback, as on every other path
				// once data is present.
				handler.sendEmptyMessage(0);
			}
		}

		// 支付返回
		if (requestCode == SDK.REQUEST_CODE_TOPUP) {

			if (data != null) {
				ArrayList<IGTopupResult> results = (ArrayList<IGTopupResult>) data
						.getSerializableExtra("result");
				// Each returned purchase is handled on its own, so one result can show several
				// toasts.
				for (IGTopupResult result : results) {
					if (result.status == 1) {

						String trans_token = result.trans_token; // 中台下单返回的单号
						String txn_id = result.txn_id; // 订单id：订单唯一标准
						String itemcode = result.itemcode; // 物品code
						String character_id = result.character_id; // 角色id
						String server_id = result.server_id; // 服务器id
						// Reports the purchase to the pay server; its reply shows a second toast.
						notifyPayDetailToServer(trans_token, txn_id, itemcode, character_id, server_id);
						
						if(Config.language){
							Toast.makeText(this, "充值成功！", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(this, "Recharge success!", Toast.LENGTH_LONG).show();
						}
						
					} else if( result.status == ERR.ERR_PURCHASED_ITEM_NOT_CONSUMED) {
						// 处理未完成的交易
						SDK.startActivityToProcessPendingTransaction(MainActivity.this, SDK.REQUEST_CODE_TOPUP_RETRY);
						
					} else {
						// 数据不为空,但是支付失败
						if(Config.language){
							Toast.makeText(this, "充值失败!", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(this, "Recharge failed! ", Toast.LENGTH_LONG).show();
						}
						
					}
				}
			} else {
				
				// 未获取到充值结果
				Toast.makeText(this, "获取充值结果项目失败", Toast.LENGTH_LONG)
						.show();
			}
			
		}
		
		// Retry results are reported like first attempts, but a failure shows its status code in
		// the Chinese text and starts no further retry.
		if (requestCode == SDK.REQUEST_CODE_TOPUP_RETRY && data != null) {
			ArrayList<IGTopupResult> results = (ArrayList<IGTopupResult>) data
					.getSerializableExtra("result");
			for (IGTopupResult result : results) {
				if (result.status == 1) {
					String trans_token = result.trans_token; // 中台下单返回的单号
					String txn_id = result.txn_id; // 订单id：订单唯一标准
														
					String itemcode = result.itemcode; // 物品code
					String character_id = result.character_id; // 角色id
					String server_id = result.server_id; // 服务器id
					notifyPayDetailToServer(trans_token, txn_id, itemcode, character_id, server_id);
					
					if( Config.language ){
						Toast.makeText(this, "充值成功！", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, "Recharge successed! ", Toast.LENGTH_LONG).show();
					}
					
				} else {
					if( Config.language ){
						Toast.makeText(this, "充值失败, 错误码:"+result.status, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, "Recharge failure! ", Toast.LENGTH_LONG).show();
					}
					
				}
			}
		}

	}
}
