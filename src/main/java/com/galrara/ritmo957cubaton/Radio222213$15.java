/*
 * Listener for one captured AudioItem that passes stream info to the owner with that item, and on
 * error ids -3 or -1 stores the error HTML in lastBadHtml.
 */
package com.galrara.ritmo957cubaton;

final class Radio222213$15 implements StreamInfoTask.Listener {
	
	final Radio222213 owner;
	private final AudioItem item;
	Radio222213$15(Radio222213 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }
	
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
    	Radio222213.access$3100(this.owner, item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorId)
    {
		// Any other error id is dropped with no change to the owner.
		if (errorId == -3 || errorId == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
