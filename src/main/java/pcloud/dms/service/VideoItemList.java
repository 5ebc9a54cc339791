/*
 * Holds a status string and a raw list of items, which the constructor starts empty;
 * getVideoClipsItemList fills it with the ids from depth1.
 */
package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

final class VideoItemList {
	public String status;
	public List items;
	
	public VideoItemList(VideoService service) {
		items = new ArrayList();
	}
}
