/*
 * Holds a status string and a raw list of items, which the constructor starts empty.
 */
package pcloud.dms.service;

import java.util.ArrayList;
import java.util.List;

final class MusicItemList {
	public String status;
	public List items;
	
	public MusicItemList(MusicService service) {
		items = new ArrayList();
	}
}
