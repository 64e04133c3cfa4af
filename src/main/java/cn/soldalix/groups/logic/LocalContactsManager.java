/*
 * Reads the device address book through the contacts provider and turns it into a sectioned list
 * with one entry per usable phone number. getContactItems picks getAllContacts (groupId -1) or
 * getContactsByGroupId; both pass contact cursors to readContacts, which builds a sort key per
 * contact and lets addPhoneNumbers replace the per-contact map with a per-number one. The
 * entities, or a subset chosen by filterContacts, go to SectionBuilder.createSections with the
 * three nested helpers, which turn each sort key into a section key, an index and a section label.
 * ID lists are queried in pages of at most 900.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.ScriptConvertUtils;
import cn.soldalix.groups.utils.SectionBuilder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 获取手机通讯录下的联系人数据
 * 
 */
public class LocalContactsManager {
		
	// 获取联系人信息要用到的字段
	private static final String[] contactProjection = new String[] {
		ContactsContract.Contacts._ID,              // 0
		ContactsContract.Contacts.DISPLAY_NAME,      // 1
		ContactsContract.Contacts.HAS_PHONE_NUMBER,  // 2
	};
	
	// 获取联系人-群映射关系要用到的字段
	private static final String[] membershipProjection = new String[] {
		ContactsContract.Data.CONTACT_ID,      // 0
	};
	
	// 获取联系人-手机要用到的字段
	private static final String[] phoneProjection = new String[] {
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,      // 0
		ContactsContract.CommonDataKinds.Phone.NUMBER,          // 1
	};
	
	// 获取手机通讯录下的群要用到的字段
	private static final String[] groupProjection = new String[] {
		ContactsContract.Groups._ID,             // 0
		ContactsContract.Groups.TITLE,           // 1
		ContactsContract.Groups.SUMMARY_COUNT,   // 2
	};

	// Constructor
	public LocalContactsManager(Context context) {
		// The context serves every provider query, the script conversion of names and the label of
		// the undefined section; the three section helpers are created once here and reused for
		// every sectioned result.
		this.context = context;

		this.sectionKeyBuilder = new SectionKeyBuilder();
		this.pinyinIndexResolver = new PinyinIndexResolver();
		this.undefinedSectionNamer = new UndefinedSectionNamer(context);
	}

	/**
	 * Prefixes the sort key with "60" when it starts with a letter and "80" otherwise, so "ZHANG"
	 * gives "60ZHANG" while "3D" gives "803D"; as strings every "60" key compares lower than every
	 * "80" key.
	 */
	private static class SectionKeyBuilder implements SectionBuilder.KeyExtractor<ContactEntity> {

		@Override
		public String extractKey(ContactEntity contactEntity) {
			StringBuilder builder;
			final String dor, section, pinyin = contactEntity.getSortKey();
			final int length = pinyin.length();
			// An empty sort key from a blank name goes to the "80" group, which also guarantees
			// every "60" key is at least three characters long.
			if (length < 1) {
				dor = "80";
			} else {
				final char c = pinyin.charAt(0);
				if (c >= 'A' && (c <= 'Z' || c >= 'a' && c <= 'z')) {
					dor = "60";
				} else {
					dor = "80";
				}
			}
			builder = new StringBuilder();
			builder.append(dor).append(pinyin);
			section = builder.toString();
			return section;
		}
	}

	/**
	 * Maps a section key to its index: all "80" keys share the index "80", others use the
	 * character after the prefix, so "60ZHANG" gives "Z".
	 */
	private static class PinyinIndexResolver implements SectionBuilder.SectionResolver<ContactEntity> {

		@Override
		public String resolveSection(ContactEntity contact, String section) {
			String index, position = "80";
			if (position.equals(getIndexPrefix(section))) {
				index = position;
			} else {
				index = getIndexChar(section);
			}
			return index;
		}
	}

	/**
	 * Labels "80" sections with a localized string resource and every other section with its index
	 * letter.
	 */
	private static class UndefinedSectionNamer
			implements SectionBuilder.ExtraItemProvider<ContactEntity> {

		private Context context;

		public UndefinedSectionNamer(Context context) {
			this.context = context;
		}

		@Override
		public String createExtraItem(ContactEntity contact, String section, String index) {
			String item;
			if ("80".equals(getIndexPrefix(section))) {
				item = context.getString(R.string.import_from_local_contacts_list_section_undefined_py);
			} else {
				item = index;
			}
			return item;
		}
	}
	
	/**
	 * 获取所有联系人信息
	 * @return 返回以联系人的ID为key的所有联系人信息
	 */
	public HashMap<String, ContactEntity> getAllContacts() {
		// Returns null when the cursor is empty or the query throws; otherwise the map from
		// readContacts.
		HashMap<String, ContactEntity> data = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					contactProjection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			// 读取联系人
			data = readContacts(cursor, data);
		} catch (Exception e) {
			FileLogger.errorWithThrowable("LocalContactsManager", "getAllContacts error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}
	
	/**
	 * 根据群ID查找联系人
	 * @param groupId 群ID
	 * @return 返回某一群下的所有联系人信息
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public HashMap<String, ContactEntity> getContactsByGroupId(long groupId) {
		// 根据群ID查找联系人IDs
		Cursor cursor = null;
		// Works in two steps: group-membership data rows give the member contact IDs, then those
		// contacts are read page by page; returns null when the group has no members or nothing
		// could be read.
		ContentResolver contentResolver = context.getContentResolver();
		List<String> ids = null;
		HashMap<String, ContactEntity> data = null;
		try {
			// In a group-membership data row DATA1 holds the group's row ID, so this matches every
			// membership row of the given group.
			final String where = 
	            ContactsContract.Data.DATA1 + "=? AND " +
	            ContactsContract.Data.MIMETYPE + "=?";
			// 查找
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, membershipProjection, where,
				new String[] { String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE },
				ContactsContract.Data.DATA1 + " ASC");
			// Group members are collected as contact IDs. With no rows, ids stays null and the
			// method returns null.
			if (cursor != null && cursor.getCount() > 0) {
				ids = new ArrayList<String>();
				while (cursor.moveToNext()) {
					ids.add(String.valueOf(cursor.getLong(0)));
				}
			}
		} catch (Exception e) {
			FileLogger.errorWithThrowable("LocalContactsManager", "getContactByGroupId error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		// 根据联系人IDs查询联系人ids
		if (ids != null && !ids.isEmpty()) {
			final int pageSize = 900;
			final int allSize = ids.size();
			// The page count is rounded up: 1901 IDs give 3 pages of 900, 900 and 1901 - 2 * 900 =
			// 101 IDs, and only the last page may be shorter.
			int count = (int) Math.ceil(allSize / (pageSize * 1.0f));
			String[] pageIds = ids.toArray(new String[allSize]);
			String[] pageNumbers;
			int pageCount;
			StringBuilder selectionBuilder = new StringBuilder();
			for (int i = 0; i < count; i++) {
				pageCount = i == (count - 1) ? allSize - i * pageSize : pageSize;
				pageNumbers = new String[pageCount];
				System.arraycopy(pageIds, i * pageSize, pageNumbers, 0, pageCount);
				selectionBuilder.append(ContactsContract.Data._ID);
				ContentQueries.appendInClause(pageCount, selectionBuilder);
				try {
					cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, contactProjection,
							selectionBuilder.toString(), pageNumbers, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
					// Each page is read into its own map and merged with the earlier pages. A
					// failing page is logged and skipped.
					HashMap<String, ContactEntity> page = readContacts(cursor, null);
					if (page != null) {
						if (data == null) {
							data = page;
						} else {
							data.putAll(page);
						}
					}
				} catch (Exception e) {
					FileLogger.errorWithThrowable("LocalContactsManager", "getContactByGroupId error", e);
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					// Clearing the builder in finally keeps the next page's selection from being
					// appended to this one, even after a failed query.
					selectionBuilder.setLength(0);
				}
			}
			ids.clear();
		}
		return data;
	}

	/**
	 * 读取联系人
	 * @param cursor 游标对象
	 * @param data 保存信息的列表
	 * @return 所有的联系人
	 */
	public HashMap<String, ContactEntity> readContacts(Cursor cursor, HashMap<String, ContactEntity> data) {
		// Cursor columns must follow contactProjection (ID, name, has-number). A null or empty
		// cursor returns data unchanged; otherwise the cursor is closed here once read.
		if (cursor != null && cursor.getCount() > 0) {
			if (data == null) {
				data = new HashMap<String, ContactEntity>();
			}
			List<String> numberContactIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				ContactEntity contactEntity = new ContactEntity();
				final String contactId = cursor.getString(0);
				final String name = cursor.getString(1);
				contactEntity.setDisplayName(name);
				// The sort key is the trimmed name run through ScriptConvertUtils.convert, falling
				// back to the trimmed name when that returns null, then upper-cased; a null or
				// empty name gives an empty key, which SectionKeyBuilder files under "80".
				final String pys;
				if (!StringUtils.isEmpty(name)) {
					final String originName = name.trim();
					String temp;
					temp = ScriptConvertUtils.convert(context, originName);
					temp = temp == null ? originName : temp;
					pys = temp;
				} else {
					pys = "";
				}
				contactEntity.setSortKey(pys.toUpperCase());
				final boolean hasNumber = cursor.getInt(2) > 0;
 				if (hasNumber) {
					numberContactIds.add(contactId);
				}
				contactEntity.setContactId(contactId);
				data.put(contactId, contactEntity);
			}
			cursor.close();
 			// When any contact has a number, the map returned is the one from addPhoneNumbers: it
 			// is keyed by contact ID plus number and holds only entries whose number passed its
 			// checks, so contacts without a usable number and the map passed in are not part of
 			// the result. When no contact has a number, the per-contact map without phones is
 			// returned.
 			if (!numberContactIds.isEmpty()) {
 				data = addPhoneNumbers(data, numberContactIds);
			}
		}
		return data;
	}

	/**
	 * 将已经读取的联系人加上电话
	 * 
	 * @param data 要处理的数据
	 * @param numberContactIds 联系人ID，分页查询
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public HashMap<String, ContactEntity> addPhoneNumbers(HashMap<String, ContactEntity> data, List<String> numberContactIds) {

		// Returns data itself when there is nothing to add; otherwise a new map built from the
		// phone rows.
		if (data == null || data.isEmpty() || numberContactIds == null || numberContactIds.isEmpty()) {
			return data;
		}

		int size = numberContactIds.size();
		// More than 900 IDs are split into sublists of at most 900, each handled by the direct
		// path below through recursion; 2000 IDs give [0,900), [900,1800) and [1800,2000), whose
		// results are merged.
		if (size > 900) {
			int pageSize = 900;
			int pageNum = (int) Math.ceil(size / (pageSize * 1.0f));
			HashMap<String, ContactEntity> merged = new HashMap<String, ContactEntity>();
			List<String> ids;
			for (int i = 0; i < pageNum; i++) {
				if (i == (pageNum - 1)) {
					ids = numberContactIds.subList(i * pageSize, size);
				} else {
					ids = numberContactIds.subList(i * pageSize, (i + 1) * pageSize);
				}
				merged.putAll(addPhoneNumbers(data, ids));
			}
			return merged;
		}

		HashMap<String, ContactEntity> temp = new HashMap<String, ContactEntity>();
		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		ContentQueries.appendInClause(size, selectionBuilder);
		String[] ids = numberContactIds.toArray(new String[size]);
		
		Cursor phones = null;
		try {
			phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
					selectionBuilder.toString(), ids, null);
			if (phones != null) {
				while (phones.moveToNext()) {
					final String contactId = phones.getString(0);
					String phoneNo = phones.getString(1);
					// Spaces are removed before Utility.extractPhoneNumber, and only a result of
					// exactly 11 characters is kept; other numbers are skipped.
					if (phoneNo.contains(" ")) {
						phoneNo = Utility.removeWhitespace(phoneNo);
						phoneNo = phoneNo.trim();
					}
					phoneNo = Utility.extractPhoneNumber(phoneNo);
					if (phoneNo == null || phoneNo.length() != 11) {
						continue;
					}

					if (StringUtils.isEmpty(phoneNo)) {
						continue;
					}
					// Each accepted number becomes its own entity keyed by contact ID plus number,
					// copying name and sort key from its contact: contact "42" with "12345678901"
					// gives key "4212345678901". A contact with two numbers yields two entries,
					// while the same number listed twice collapses into one.
					if (data.containsKey(contactId)) {
						ContactEntity parent = data.get(contactId);
						ContactEntity contactEntity = new ContactEntity();
						String id = contactId + phoneNo;
						contactEntity.setContactId(id);
						contactEntity.setPhone(phoneNo);
						contactEntity.setSortKey(parent.getSortKey());
						contactEntity.setDisplayName(parent.getDisplayName());
						temp.put(id, contactEntity);
					}
				}
			}
		} catch (Exception e) {
			// A failing query is logged, and the entries collected before the failure are still
			// returned.
			FileLogger.errorWithThrowable("LocalContactsManager", "getPhoneNumbers error", e);
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return temp;
	}
	
	/**
	 * 组装联系人
	 * @param groupId 群ID
	 * @param selected 已选择的数据
	 * @return List data
	 */
	@SuppressWarnings("unchecked")
	public List getContactItems(long groupId, ArrayList<String> selected) {
		// 获取联系人
		HashMap<String, ContactEntity> originPhoneMap = null;
		// A groupId of -1 stands for the whole address book; any other value is taken as a
		// contacts group ID.
		if (groupId == -1) {
			originPhoneMap = getAllContacts();
		} else {
			originPhoneMap = getContactsByGroupId(groupId);
		}

		// Entries whose phone is already in selected are left out, as are entries without a phone.
		boolean hasSelected = selected != null && !selected.isEmpty();
		List<ContactEntity> contactEntities = null;
		if (originPhoneMap != null && !originPhoneMap.isEmpty()) {
			contactEntities = new ArrayList<ContactEntity>();

			for (Map.Entry<String, ContactEntity> item : originPhoneMap.entrySet()) {
				final ContactEntity value = item.getValue();
				final String phone = value.getPhone();
				if (hasSelected && selected.contains(phone)) {
					continue;
				}
				if (StringUtils.isEmpty(phone)) {
					continue;
				}
				value.setCheckState(1);
				contactEntities.add(value);
			}
			originPhoneMap.clear();
		}
		// Empty, never null, when nothing qualifies; otherwise element 0 is the object from
		// SectionBuilder.createSections, followed by the entities.
		List result = new ArrayList();
		if (contactEntities != null && !contactEntities.isEmpty()) {
			result.add(SectionBuilder.createSections(contactEntities, this.sectionKeyBuilder, this.pinyinIndexResolver,
					this.undefinedSectionNamer, true));
			result.addAll(contactEntities);
		}

		return result;
	}
	
	/**
	 * 搜索
	 * @param data 数据
	 * @param key 搜索关键字
	 * @return 搜索结果
	 */
	@SuppressWarnings("unchecked")
	public List filterContacts(List data, String key) {
		// An empty key or an empty list returns the input list itself; a search with no match
		// returns null rather than an empty list.
		if (StringUtils.isEmpty(key)) {
			return data;
		}
		if (data == null || data.isEmpty()) {
			return data;
		}

		// Upper-casing the key matches the upper-cased sort keys and display names: "zh" becomes
		// "ZH" and finds the sort key "ZHANG".
		key = key.toUpperCase();

		ArrayList<Object> orgResult = new ArrayList<Object>();

		Object item;
		String t;
		Iterator iterator = data.iterator();
		while (iterator.hasNext()) {
			item = iterator.next();
			// Only ContactEntity items are tested, so the section object at the head of a list
			// from getContactItems is skipped and that list can be searched directly. Each entity
			// is added once, on the first of sort key, display name or phone that contains the
			// key.
			if (item instanceof ContactEntity) {
				final ContactEntity c = (ContactEntity) item;
				// 1、比较姓名
				t = c.getSortKey();
				if (t != null && t.contains(key)) {
					orgResult.add(c);
					continue;
				}
				// 2、比较姓名
				t = c.getDisplayName();
				if (t != null) {
					t = t.toUpperCase();
					if (t.contains(key)) {
						orgResult.add(c);
						continue;
					}
				}
				// 3、比较号码
				t = c.getPhone();
				if (StringUtils.isEmpty(t))  {
					continue;
				}
				if (t.contains(key)) {
					orgResult.add(c);
					continue;
				}
			}
		}
		if (orgResult.isEmpty()) {
			return null;
		}

		List result = new ArrayList();
		result.add(SectionBuilder.createSections(orgResult, this.sectionKeyBuilder, this.pinyinIndexResolver,
				this.undefinedSectionNamer, true));
		result.addAll(orgResult);

		return result;
	}

	/**
	 * 获取手机通讯录组信息
	 * @return group info list
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public List<GroupInfo2> getGroupList() {
		// Returns null when the query yields no rows or throws, and an empty list when every group
		// has a zero member count.
		List<GroupInfo2> groups = null;
		Cursor cursor = null;
		try {
			// Only groups not flagged as deleted are read; the summary URI supplies SUMMARY_COUNT,
			// the member count used below to drop empty groups.
			final String where = ContactsContract.Groups.DELETED + "=?" ;
			String[] args = new String[] { "0" };
			cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, groupProjection, where, args, null);
			if (cursor != null && cursor.getCount() > 0) {
				groups = new ArrayList<GroupInfo2>();
				while (cursor.moveToNext()) {
					GroupInfo2 groupInfo = new GroupInfo2();
					long id = cursor.getLong(0);
					String title = cursor.getString(1);
					groupInfo.setGroupId(id);
					groupInfo.setGroupName(title);
					int number = cursor.getInt(2);
					if (number > 0) {
						groups.add(groupInfo);
					}
				}
			}
		} catch (Exception e) {
			FileLogger.errorWithThrowable("LocalContactsManager", "getAllGroupList error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return groups;
	}

	/**
	 * Precondition: section has at least three characters, which SectionKeyBuilder guarantees for
	 * "60" keys; a bare "80" key would throw here.
	 */
	public static String getIndexChar(String section) {
		StringBuilder builder = new StringBuilder();
		builder.append(section.charAt("80".length()));
		return builder.toString();
	}

	public static String getIndexPrefix(String section) {
		return section.substring(0, "80".length());
	}

	private Context context;

	private SectionBuilder.KeyExtractor<ContactEntity> sectionKeyBuilder;
	private SectionBuilder.SectionResolver<ContactEntity> pinyinIndexResolver;
	private SectionBuilder.ExtraItemProvider<ContactEntity> undefinedSectionNamer;

	/**
	 * 联系人信息
	 */
	public static class ContactEntity implements Parcelable {
		public static final Creator<ContactEntity> CREATOR = new Creator<ContactEntity>() {
			@Override
			public ContactEntity createFromParcel(Parcel source) {
				return new ContactEntity(source);
			}

			@Override
			public ContactEntity[] newArray(int size) {
				return new ContactEntity[size];
			}
		};
		private Integer checkState;
		private String contactId;
		private String displayName;
		private String sortKey;
		private String pinyin;
		private String phone;
		private String extraOne;
		private String extraTwo;
		private String extraThree;
		private String avatar;
		private String position;

		public ContactEntity() {
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		private ContactEntity(Parcel in) {
			readFromParcel(in);
		}

		public String getPinyin() {
			return pinyin;
		}

		public void setCheckState(int state) {
			// DO NOTHING
		}

		/**
		 * Reads in the exact order writeToParcel writes; sortKey, avatar and position are not in
		 * the parcel, so they come back null.
		 */
		protected void readFromParcel(Parcel in) {
			this.checkState = in.readInt();
			this.contactId = in.readString();
			this.displayName = in.readString();
			this.pinyin = in.readString();
			this.phone = in.readString();
			this.extraOne = in.readString();
			this.extraTwo = in.readString();
			this.extraThree = in.readString();
		}

		public void setCheckState(Integer checkState) {
			this.checkState = checkState;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}

		public String getContactId() {
			return contactId;
		}

		public void setContactId(String contactId) {
			this.contactId = contactId;
		}

		public String getExtraTwo() {
			return extraTwo;
		}

		public void setExtraTwo(String extraTwo) {
			this.extraTwo = extraTwo;
		}

		/**
		 * 获取显示的名称
		 */
		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || ContactEntity.class != o.getClass()) {
				return false;
			}

			ContactEntity that = (ContactEntity) o;

			// Equality and hash use contactId only, so the per-number entries from
			// addPhoneNumbers, whose IDs include the number, stay distinct.
			return this.contactId == null ? that.contactId == null : this.contactId.equals(that.contactId);

		}

		@Override
		public int hashCode() {
			return contactId != null ? contactId.hashCode() : 0;
		}

		public String getSortKey() {
			return sortKey;
		}

		public void setSortKey(String sortKey) {
			this.sortKey = sortKey;
		}

		public Integer getCheckState() {
			return checkState;
		}

		public void setExtraThree(String extraThree) {
			this.extraThree = extraThree;
		}

		public String getExtraThree() {
			return this.extraThree;
		}

		public void setExtraOne(String extraOne) {
			this.extraOne = extraOne;
		}

		public String getExtraOne() {
			return this.extraOne;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// A null checkState is written as -1 and comes back as -1, not null; null name, pinyin
			// and extras come back as empty strings, while a null phone stays null.
			dest.writeInt(this.checkState == null ? -1 : this.checkState);
			dest.writeString(this.contactId);
			dest.writeString(this.displayName == null ? "" : this.displayName.trim());
			dest.writeString(this.pinyin == null ? "" : this.pinyin);
			// Stripping whitespace here also changes this object's own phone field, not only the
			// parcelled copy.
			if (!StringUtils.isEmpty(this.phone) && this.phone.contains(" ")) {
				this.phone = Utility.removeWhitespace(this.phone).trim();
			}
			String phone = this.phone;
			dest.writeString(phone == null ? null : phone.trim());
			dest.writeString(this.extraOne == null ? "" : this.extraOne);
			dest.writeString(this.extraTwo == null ? "" : this.extraTwo);
			dest.writeString(this.extraThree == null ? "" : this.extraThree);
		}
	}
	
	/**
	 * 群信息
	 * 
	 */
	public static class GroupInfo2 {
		public long getGroupId() {
			return groupId;
		}

		public void setGroupId(long groupId) {
			this.groupId = groupId;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}

		public String getGroupName() {
			return groupName;
		}

		private long groupId;
		private String groupName;
	}

}
