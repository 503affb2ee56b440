package com.beltania.sdk.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.beltania.common.util.Res;

/**
 * The SMS payment panel that IGTopupView lays over the web store for one channel. Confirm hands
 * the channel's data to the listener; cancel only hides the panel.
 */
public class IGSMSView extends FrameLayout {

	public interface Listener {
		void onComplete(String channel, String data);
	}

	private final Listener nListener;
	private final String nChannel;
	private String nData = null;

	public IGSMSView(Context context, View content, Listener listener, String channel) {
		super(context);
		nListener = listener;
		nChannel = channel;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		content.findViewById(Res.getResid("ig_sms_confirm", Res.Type.id)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				nListener.onComplete(nChannel, nData);
			}
		});
		content.findViewById(Res.getResid("ig_sms_cancel", Res.Type.id)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void show(String data) {
		nData = data;
		setVisibility(View.VISIBLE);
	}
}
