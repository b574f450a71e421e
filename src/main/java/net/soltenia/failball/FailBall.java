/*
 * Subclass of FActivity that adds nothing, so it behaves exactly like FActivity.
 */
package net.soltenia.failball;

import View.FActivity;

public class FailBall extends FActivity {
}
