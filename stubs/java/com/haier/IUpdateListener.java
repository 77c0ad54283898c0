// Stand-in for the ad and update SDK's update callback (com.haier.IUpdateListener).
package com.haier;

public interface IUpdateListener {
	void onUpdateReturned(int resultCode);
}
