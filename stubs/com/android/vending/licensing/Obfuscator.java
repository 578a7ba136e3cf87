// Stand-in for Obfuscator of the store licence-check library (how a policy hides what it
// stores). The stand-in policy stores nothing, so it has no members.
package com.android.vending.licensing;

public interface Obfuscator {
}
