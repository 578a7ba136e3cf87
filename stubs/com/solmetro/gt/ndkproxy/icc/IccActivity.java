// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the activity that receives inter-app (ICC) intents.
package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;

public class IccActivity extends Activity {
}
