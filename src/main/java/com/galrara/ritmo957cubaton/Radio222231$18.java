/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable, using the parent as
 * the toast's Context.
 */
package com.galrara.ritmo957cubaton;

final class Radio222231$18 implements Runnable {

	final Radio222231 this$0;
	
	Radio222231$18(Radio222231 parent) {
		this.this$0 = parent;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		android.widget.Toast.makeText(this$0, com.galrara.ritmo957cubaton.R.string.unable_to_get_track_info,
			android.widget.Toast.LENGTH_LONG).show();
	}
}
