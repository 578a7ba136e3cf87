/*
 * Sends ICC messages either to another app on the device or to a wearable node.
 * sendSideChannelData2 chooses the path by whether dest is a wear address. The on-device path
 * builds a URI with IccUtils.buildUri and starts a service or activity with it. The wear path
 * connects a GTWearInterDeviceControl, sends the URI string or a Bundle, and closes the control
 * object on every branch. checkSideChannel supplies the target info that the on-device path needs.
 */
package com.solmetro.gt.sidechannel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.discovery.IccTargetInfo;
import com.solmetro.gt.discovery.IccTargetResolver;
import com.solmetro.gt.icc.IccUtils;
import com.solmetro.gt.identity.AppIdentity;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wearsupport.GTWearInterDeviceControl;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.util.Map;

public final class SideChannelSender {

	private static final String TAG = SideChannelSender.class.getSimpleName();

	/**
	 * Used to connect the wear control, start intents, and name this app as the sender.
	 */
	private final Context context;

	public SideChannelSender(Context context) {
		GTLog.log(16, TAG,
				"SideChannelSignallingServiceImpl(): IN\n");
		this.context = context;
		GTLog.log(16, TAG,
				"SideChannelSignallingServiceImpl(): OUT\n");
	}

	/**
	 * Status comes from connect when it is not 1, is 104 when no AppIdentity instance exists, is
	 * 105 when the app details lack a version or id, and otherwise comes from the send call. A
	 * null details object is let through, and the payload then carries no app id or version.
	 */
	private int sendWearMessage(String dest, String msgType, String sessionId,
			String url, Map<String, Object> annotations) {
		GTWearInterDeviceControl wearCTRL = GTWearInterDeviceControl
				.createInstance();
		int status = wearCTRL.connect(context);
		if (status != 1) {
			wearCTRL.close();
		} else {
			AppIdentity iDs = AppIdentity.getInstance();
			if (iDs == null) {
				wearCTRL.close();
				status = 104;
			} else {
				AppIdentity.AppDetails appInfo = iDs.getAppDetails();
				if ((appInfo != null) && (appInfo.appVersion == null || appInfo.appId == null)) {
					wearCTRL.close();
					status = 105;
				} else {
					String payload = buildWearPayload(wearCTRL.getLocalNodeID(),
							wearCTRL.getLocalNodeName(), appInfo, dest,
							msgType, url, sessionId, annotations);

					Uri.parse(payload);
					String wearNodeID = WearAddressUtil
							.getNodeId(dest);
					// A dest that yields a node id is sent to that node only; otherwise
					// sendMessage is called without a node. The last argument joins a fixed marker
					// with this app's package name.
					if (wearNodeID != null) {
						status = wearCTRL.sendMessageToNode(wearNodeID,
								url, payload, dest,
								"!!GDWEAR!!" + context.getPackageName());
					} else {
						status = wearCTRL.sendMessage(url, payload, dest,
								"!!GDWEAR!!" + context.getPackageName());
					}
					wearCTRL.close();
				}
			}
		}
		return status;
	}

	/**
	 * Adds the sending node id and name, plus the app id and version when details exist, into the
	 * caller's own annotations map, so the caller sees these entries afterwards. Its sessionId and
	 * url parameters receive the caller's url and sessionId, so the URI host is still the caller's
	 * sessionId.
	 */
	private static String buildWearPayload(String nodeID, String nodeName,
			AppIdentity.AppDetails appInfo, String dest,
			String msgType, String sessionId, String url,
			Map<String, Object> annotations) {
		annotations.put("interd_sending_node", nodeID);
		annotations.put("interd_sending_node_name", nodeName);
		if (appInfo != null) {
			annotations.put("interd_gdappid", appInfo.appId);
			annotations.put("interd_gdappversion", appInfo.appVersion);
		}

		return IccUtils.buildUri(dest, msgType, sessionId, url, annotations);
	}

	/**
	 * Returns 1 once the intent is handed to the system, 2 when no activity is found, and 3 when
	 * the system denies the start. The TITLE, CC and BCC extras set here are what
	 * IccUtils.parseIntent reads as target, sender package and sender activity when it gets no
	 * targetAppId.
	 */
	private int sendIntraDevice(String dest, IccTargetInfo targetInfo,
			String msgType, String sessionId,
			String url, Map<String, Object> annotations) {

        int status = 1;
		Uri payload = Uri.parse(IccUtils.buildUri(dest, msgType, url, sessionId, annotations));
		GTLog.log(
				16,
				TAG,
				"sendSideChannelData(): Intra Device Intent uri string is: "
						+ payload.toString());

        Intent outBoundIntent = IccUtils.createIccIntent();
        outBoundIntent.setData(payload);

        outBoundIntent.setPackage(targetInfo.getPackageName());

		boolean isService = false;
		// ICC type "2" means the peer exports the ICC service, so the service is targeted
		if (sessionId.equals("2")) {
			outBoundIntent.setClassName(targetInfo.getPackageName(), targetInfo.getServiceName());
			outBoundIntent.putExtra("android.intent.extra.BCC", targetInfo.getServiceName());
			isService = true;
		}

		else {
			// Without an activity name in the target info, the intent falls back to IccActivity
			// inside the target package.
			if (targetInfo.getActivityName() != null) {
				GTLog.log(16, TAG, "sendSideChannelData() dest activity:"
						+ targetInfo.getActivityName() + "\n");
				GTLog.log(16, TAG, "sendSideChannelData() dest package:"
						+ targetInfo.getPackageName() + "\n");
                outBoundIntent.setClassName(targetInfo.getPackageName(),
						targetInfo.getActivityName());
			} else {
				GTLog.log(16, TAG, "sendSideChannelData() dest activity:"
						+ IccActivity.class.getName() + "\n");
                outBoundIntent.setClassName(targetInfo.getPackageName(),
						IccActivity.class.getName());
			}
            // NEW_TASK is required when the context is not an activity, and EXCLUDE_FROM_RECENTS
            // keeps the started task out of the recents list.
            outBoundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            outBoundIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            outBoundIntent.putExtra("android.intent.extra.BCC",
					IccActivity.class.getName());
		}
		try {
			GTLog.log(
					16,
					TAG,
					"sendSideChannelData(): target app is: "
							+ targetInfo.getPackageName()
							+ ", sender is: "
							+ context.getPackageName()
							+ "\n");
            outBoundIntent.putExtra("android.intent.extra.TITLE",
					dest);
            outBoundIntent.putExtra("android.intent.extra.CC",
                    context.getPackageName());

			if (isService) {
				GTLog.log(16, TAG,
						"sendSideChannelData(): Sending To Service");
				context.startService(outBoundIntent);
			} else {
				GTLog.log(16, TAG,
						"sendSideChannelData(): Sending To Activity");
				context.startActivity(outBoundIntent);
			}
			GTLog.log(16, TAG,
					"sendSideChannelData(): sent intent\n");
		} catch (ActivityNotFoundException e) {
			GTLog.log(12, TAG,
					"sendSideChannelData(): activity not found\n");
			return 2;
		} catch (SecurityException e) {
			GTLog.log(
					12,
					TAG,
					"sendSideChannelData(): permission denied. App is not able to communicate "
							+ "with specified app\n");
			return 3;
		}

		GTLog.log(16, TAG,
				"sendSideChannelData(): OUT\n");
		return status;
	}

	/**
	 * Wear addresses go to sendWearMessage and ignore targetInfo; every other dest goes to
	 * sendIntraDevice, which reads the package, service and activity names from targetInfo, so
	 * there it must be non-null, such as the info checkSideChannel returns.
	 */
	public final int sendSideChannelData2(String dest, IccTargetInfo targetInfo,
			String msgType, String sessionId, String url,
			Map<String, Object> annotations) {
        GTLog.log(16, TAG, "sendSideChannelData(): IN " + dest + " "
                + dest + "\n");

		GTLog.log(
				14,
				TAG,
				"sendSideChannelData() sending: " + url + "\n");

		int result;
        if (WearAddressUtil.isWearAddress(dest)) {
            result = sendWearMessage(dest, msgType, sessionId, url,
					annotations);
		} else {
            result = sendIntraDevice(dest, targetInfo, msgType, sessionId, url,
					annotations);
		}
		return result;
	}

	/**
	 * Bundles travel only over the wear path: the local node id is added to the bundle under
	 * interd_sending_node before sending, a failed connect returns its own status, and a non-wear
	 * nodeID returns 2 without sending.
	 */
	public final int sendBundle(String nodeID, String sessionId, Bundle bundle) {
		GTLog.log(16, TAG, "sendSideChannelData(): IN " + nodeID
				+ "\n");
		int status;
		if (WearAddressUtil.isWearAddress(nodeID)) {
			GTWearInterDeviceControl wearCTRL = GTWearInterDeviceControl
					.createInstance();
			status = wearCTRL.connect(context);
			if (status == 1) {
				bundle.putString("interd_sending_node", wearCTRL.getLocalNodeID());
				String wearNodeID = WearAddressUtil
						.getNodeId(nodeID);
				if (wearNodeID != null) {
					status = wearCTRL.sendMessageToNode(wearNodeID, sessionId,
							bundle);
				} else {
					status = wearCTRL.sendMessage(sessionId, bundle);
				}
				wearCTRL.close();
			} else {
				wearCTRL.close();
			}
		} else {
			GTLog.log(16, TAG,
					"sendSideChannelData Bundle Not supported for non GDWear inter device communication");
			status = 2;
		}
		return status;
	}

	/**
	 * For a wear address, builds a target info directly from dest; otherwise resolves the package
	 * through IccTargetResolver. The info is returned even when it is invalid, so callers must
	 * check isValid themselves.
	 */
	public final IccTargetInfo checkSideChannel(String dest) {
		boolean result = true;
		IccTargetInfo targetInfo;
		GTLog.log(16, TAG, "canSendSideChannelData(" + dest
				+ ") IN\n");
        if (WearAddressUtil.isWearAddress(dest)) {
			GTLog.log(16, TAG,
					"canSendSideChannelData GDWear Message");
            targetInfo = new IccTargetInfo(true, dest, dest, null,
                    dest);
			result = false;
		} else {
			targetInfo = IccTargetResolver.resolve(context, dest);

			if (targetInfo.isValid() == false) {
				result = false;
			}
		}

		GTLog.log(16, TAG, "canSendSideChannelData(" + dest
				+ ") OUT: " + result + "\n");
		return targetInfo;
	}

	/**
	 * Connects only to read the local node id, then closes; returns null when connect does not
	 * return 1.
	 */
	public final String getLocalNodeId() {
		GTWearInterDeviceControl wearCTRL = GTWearInterDeviceControl
				.createInstance();
		int status = wearCTRL.connect(context);
		String local = null;
		if (status != 1) {
			wearCTRL.close();
		} else {
			local = wearCTRL.getLocalNodeID();
			wearCTRL.close();
		}
		return local;
	}
}
