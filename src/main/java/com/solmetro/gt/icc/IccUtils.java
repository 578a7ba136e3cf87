package com.solmetro.gt.icc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class IccUtils {
	private static final String TAG = IccUtils.class.getSimpleName();
	// Types an annotation value may be made of, as GDServiceError lists them: String, Boolean,
	// Integer, Double (with their superclass Number), byte[], and HashMap and ArrayList of these.
	private static final Set<String> ANNOTATION_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Boolean", "java.lang.Integer", "java.lang.Double",
			"java.lang.Number", "[B", "java.util.HashMap", "java.util.ArrayList"));
	public IccUtils() {
	}

	/**
	 * The action string has no format specifiers, so String.format returns it unchanged; senders
	 * then set data, package and target class on the returned intent.
	 */
	public static Intent createIccIntent() {
        Intent intent = new Intent();
        intent.setAction(String.format("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
		return intent;
	}

    /**
     * Synchronized on the IccUtils class. With a null targetAppId, the target, sender package and
     * sender activity come from the TITLE, CC and BCC extras that
     * SideChannelSender.sendIntraDevice sets; otherwise targetAppId must contain a slash, since
     * lastIndexOf returning -1 makes substring throw. Returns null when no app id is known, the
     * scheme is not an ICC one, or the host or command is missing or unknown.
     */
    synchronized public static IccMessage parseIntent(Intent intent,
                                                                         String targetAppId) {

        String senderAppPkg;
        String senderAppActivity;

        IccMessage remoteMessage = null;

        if (targetAppId == null) {
            targetAppId = intent.getExtras().getString("android.intent.extra.TITLE");
            senderAppPkg = intent.getExtras().getString("android.intent.extra.CC");
            senderAppActivity = intent.getExtras().getString("android.intent.extra.BCC");
        } else {
            // targetAppId carries the sender as "<package>/<activity>"
            senderAppPkg = targetAppId.substring(0,
                    targetAppId.lastIndexOf("/"));
            senderAppActivity = targetAppId.substring(
                    targetAppId.lastIndexOf("/") + 1, targetAppId.length());
        }
        GTLog.log(16, TAG, "onReceivedIntent(): targetAppId: "
                + targetAppId + ", senderAppPkg: " + senderAppPkg
                + ", senderAppActivity: " + senderAppActivity + "\n");

        if (targetAppId == null) {
            GTLog.log(16, TAG, "onReceivedIntent(): app id unavailable\n");
            return remoteMessage;
        }

        // get data from Intent
        Uri payload = intent.getData();

        // check if this is an ICC intent and not some other event
        if (!isIccIntent(intent)) {
            return remoteMessage;
        }

        // get the version of the ICC protocol
        String version = getIccVersion2(payload);

        // get the appropriate action from the intent
        String msgType = getCommandType(payload);
        if ((version == null) || (msgType == null)) {
            GTLog.log(16, TAG,
                    "onReceivedIntent(): wrong ICC syntax.\n");
            return remoteMessage;
        }

        // retrieve the query from payload
        String query = payload.getQuery();
        GTLog.log(16, TAG, "onReceivedIntent(): query:" + query + "\n");

        Map<String, Object> senderAnnotations = new HashMap<String, Object>();
        // Annotations are split on '&' one pair at a time. Trace for a=X&b=Y: the first end index
        // is 3 and a=X is decoded; the rest becomes b=Y, which has no '&', so its end is its
        // length 3; b=Y is decoded, and 4 is not below 3, so the loop ends.
        int annotationEndIndex = query
                .indexOf('&');
        if (annotationEndIndex == -1) {
            annotationEndIndex = query.length();
        }

        // An end index of 0, from a query starting with '&', stops the loop at once; a pair with
        // no '=' or with '=' first also stops it, dropping every later pair.
        while (annotationEndIndex > 0) {
            String annotationString = query.substring(0, annotationEndIndex);

            int separatorIndex = annotationString.indexOf('=');
            if (separatorIndex <= 0) {
                break;
            }

            decodeAnnotation(senderAnnotations, annotationString,
                    separatorIndex);

            // A trailing '&' leaves nothing after it, so this test ends the loop instead of
            // parsing an empty remainder.
            if ((annotationEndIndex + 1) < query.length()) {
                query = query.substring(annotationEndIndex + 1);
                annotationEndIndex = query
                        .indexOf('&');
                if (annotationEndIndex == -1) {
                    annotationEndIndex = query.length();
                }
            } else {
                break;
            }
        }

        GTLog.log(
                16,
                TAG,
                "onReceivedIntent() processed annotations.size()="
                        + senderAnnotations.size());

        remoteMessage = new IccMessage();
        remoteMessage.targetAppId = targetAppId;
        remoteMessage.senderAppPkg = senderAppPkg;
        remoteMessage.senderAppActivity = senderAppActivity;
        // Fixed to the suffix isIccIntent requires, since only intents with that suffix get this
        // far.
        remoteMessage.schemeSuffix = "sc2";
        remoteMessage.version = version;
        remoteMessage.commandType = msgType;
        remoteMessage.annotations = senderAnnotations;
        GTLog.log(16, TAG, "onReceivedIntent() OUT\n");

        return remoteMessage;
    }

    // "2" when this app exports an enabled ICC service, "1" otherwise
    public static String getIccType(Context context) {
        String type = "1";

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        ServiceInfo[] serviceList = pi.services;
        if (serviceList == null) {
            return type;
        }
        for (ServiceInfo service : serviceList) {
            if (service.name.equals("com.solmetro.gd.service.GDIccService")
                    && (service.enabled)
                    && (service.exported)) {
                type = "2";
                break;
            }
        }

        return type;
    }


    /**
     * Only the first path segment counts: it is returned as-is when it matches one of the ten
     * known commands, and null otherwise, including for an empty path, which makes parseIntent
     * reject the message.
     */
    public static String getCommandType(Uri payload) {

        String msgType = null;

        // extract the command string from the first level of URL constituents
        List<String> urlPaths = payload.getPathSegments();

        GTLog.log(16, TAG, "getIntentICCCommandType(): urlPaths:"
                + urlPaths + "\n");

        // Use only the first URL token for parsing command
        String command = null;
        if (!urlPaths.isEmpty()) {
            command = urlPaths.get(0);
            GTLog.log(16, TAG, "getIntentICCCommandType(): command:"
                    + command + "\n");
        }

        // Determine type of communication sent to us
        if ("CON_REQ".equals(command))
            msgType = "CON_REQ";
        else if ("CON_RESP".equals(command))
            msgType = "CON_RESP";
        else if ("ACT_REQ".equals(command))
            msgType = "ACT_REQ";
        else if ("ACT_RESP".equals(command))
            msgType = "ACT_RESP";
        else if ("STREAM_PUSH".equals(command))
            msgType = "STREAM_PUSH";
        else if ("FRONT".equals(command))
            msgType = "FRONT";
        else if ("!interd_act".equals(command))
            msgType = "!interd_act";
        else if ("!interd_control".equals(command))
            msgType = "!interd_control";
        else if ("!interd_con_req".equals(command))
            msgType = "!interd_con_req";
        else if ("!interd_con_resp".equals(command))
            msgType = "!interd_con_resp";
        return msgType;
    }

    /**
     * Serializes each value with ObjectOutputStream and encodes it as URL-safe Base64, joining
     * pairs with '&' in the map's iteration order, e.g. two entries give key1=<b64>&key2=<b64>. A
     * value that fails to serialize is logged and left out, and the first flag stays set until a
     * pair is written, so no leading '&' appears. An empty map yields an empty string.
     */
    private static String encodeAnnotations(
            Map<String, Object> annotations) {
        GTLog.log(
                16,
                TAG,
                "processAnnotationsForURL() IN:  annotations.size:"
                        + annotations.size() + "\n");
        String annotationsPart = "";
        boolean first = true;

        final Iterator<Entry<String, Object>> it = annotations.entrySet()
                .iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Object> pairs = it.next();
            String key = pairs.getKey();
            Object value = pairs.getValue();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            byte[] byteArray = null;
            try {
                ObjectOutputStream oos = new ObjectOutputStream(ba);
                oos.writeObject(value);
                oos.flush();
                oos.close();
                byteArray = ba.toByteArray();
                ba.close();
            } catch (IOException e) {
                GTLog.log(
                        12,
                        TAG,
                        "processAnnotationsForURL(): IOException\n");
            }

            if (byteArray != null) {

                String base64encoded = Base64
                        .encodeToString(byteArray, Base64.URL_SAFE);
                // Base64 padding becomes %3D so that the only bare '=' in a pair is the key
                // separator; decodeAnnotation turns %3D back into '=' before decoding.
                base64encoded = base64encoded.replaceAll("=", "%3D");
                String part;
                if (!first) {
                    part = String
                            .format("&%s=%s",
                                    key, base64encoded);
                } else {
                    part = String
                            .format("%s=%s",
                                    key, base64encoded);
                    first = false;
                }
                annotationsPart = annotationsPart.concat(part);
            }           
        }
        return annotationsPart;
    }

    public static String buildUri(String dest, String msgType, String sessionId,
                                  String url, Map<String, Object> annotations) {
        return String.format("%s.%s://%s/%s?%s", dest, msgType, url, sessionId,
                encodeAnnotations(annotations));
    }

    /**
     * The key is everything before the first '='; the value has %3D restored to '=' before
     * URL-safe Base64 decoding and deserialization. An IOException, which includes a class
     * rejected by resolveClass, or a ClassNotFoundException is logged and the key is not added; a
     * repeated key overwrites the earlier value.
     */
    private static void decodeAnnotation(
            Map<String, Object> senderAnnotations, String nameValuePair,
            int separatorIndex) {
        String key = nameValuePair.substring(0, separatorIndex);
        String stringBase64 = nameValuePair.substring(separatorIndex + 1)
                .replaceAll("%3D", "=");
        try {
            byte[] b = Base64.decode(stringBase64,
                    Base64.URL_SAFE);
            ObjectInputStream is = new ObjectInputStream(
                    new ByteArrayInputStream(b)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Every class descriptor in the stream passes through here, including nested
                    // ones such as the contents of a HashMap, so a value holding any type outside
                    // the set fails with InvalidClassException.
                    if (!ANNOTATION_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not an annotation type");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object annotationObj = is.readObject();
            is.close();
            senderAnnotations.put(key, annotationObj);
        } catch (IOException e) {
            GTLog.log(12, TAG,
                    "receiveIntent(): IOException thrown\n");
        } catch (ClassNotFoundException exd) {
            GTLog.log(12, TAG,
                    "receiveIntent(): ClassNotFoundException thrown\n");
        }
    }

	/**
	 * The URI host is the protocol version; a URI without a host gives null, which parseIntent
	 * rejects.
	 */
	private static String getIccVersion2(Uri payload) {
		String version = payload.getHost();
		GTLog.log(16, TAG, "getIccVersion(): version:"
				+ version + "\n");
		return version;
	}
	

    /**
     * Accepts only schemes longer than three characters whose last three are sc2, e.g. dest.sc2; a
     * scheme of exactly sc2 is rejected, as is any other suffix, which is only logged.
     */
    public static boolean isIccIntent(Intent intent) {

        boolean result = false;
        // extract part of the scheme
        Uri payload = intent.getData();
        String scheme = payload.getScheme();

        int schemeLength = scheme.length();
        if (schemeLength > 3) {
            String clippedScheme = scheme.substring(schemeLength
                    - 3);
            if (!"sc2".equals(clippedScheme)) {

                GTLog.log(16, TAG,
                        "checkICCScheme(): sent intent is not consumed, suffix="
                                + clippedScheme + "\n");
            }else {
                result = true;
            }

        }

        return result;
    }

}
