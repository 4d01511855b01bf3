package com.milerio.android.permission;

import com.milerio.android.R;

/**
 * Enumeration for supported permissions in the Android Platform.
 *
 */
public enum EPermission {

	/**
	 * Permission to access the camera device. This permission includes access
	 * to the camera's preview, video stream, and capture events.
	 */
	CAMERA (
			"android.permission.CAMERA",
			R.string.commons_permissions_group_camera,
			R.string.commons_permissions_group_camera_explanation
			),

	/**
	 * Permission to read the user's contacts' data.
	 */
	READ_CONTACTS (
			"android.permission.READ_CONTACTS", 
			R.string.commons_permissions_group_contacts,
			R.string.commons_permissions_group_contacts_explanation
			),

	/**
	 * Permission to get the list of known accounts.
	 */
	GET_ACCOUNTS (
			"android.permission.GET_ACCOUNTS", 
			R.string.commons_permissions_group_contacts,
			R.string.commons_permissions_group_contacts_accounts_explanation
			),


	/**
	 * Permission required to access precise (fine) location information on the
	 * phone.
	 */
	ACCESS_FINE_LOCATION (
			"android.permission.ACCESS_FINE_LOCATION", 
			R.string.commons_permissions_group_location,
			R.string.commons_permissions_group_location_explanation
			),

	/**
	 * Permission required to read the phone's state, e.g. to retrieve the
	 * phone's phone number or the device's IMEI.
	 */
	READ_PHONE_STATE (
			"android.permission.READ_PHONE_STATE", 
			R.string.commons_permissions_group_phone,
			R.string.commons_permissions_group_phone_explanation
			),

	/**
	 * Permission required to initiate a phone call directly.
	 */
	CALL_PHONE (
			"android.permission.CALL_PHONE", 
			R.string.commons_permissions_group_phone,
			R.string.commons_permissions_group_phone_call_explanation
			),

	/**
	 * Permission required to send an SMS message directly.
	 */
	SEND_SMS (
			"android.permission.SEND_SMS", 
			R.string.commons_permissions_group_Send_SMS,
			R.string.commons_permissions_group_Send_SMS_explanation
			),

	/**
	 * Permission to write to the device's external storage.
	 */
	WRITE_EXTERNAL_STORAGE (
			"android.permission.WRITE_EXTERNAL_STORAGE", 
			R.string.commons_permissions_group_storage,
			R.string.commons_permissions_group_storage_explanation
			);

	/**
	 * The identifier also forms the stored key in AskPermissionConfiguration, so editing an
	 * identifier string loses its stored state. Group IDs are shared: READ_CONTACTS and
	 * GET_ACCOUNTS use one group, as do READ_PHONE_STATE and CALL_PHONE. Each constant still has
	 * its own description, so a group ID does not identify a single constant.
	 */
	private String m_sIdentifier;
	private int m_idStringResGroup;
	private int m_idStringResDescription;


	/* package */
	EPermission(String identifier, int m_idStringResGroup, int m_idStringResDescription) {
		// The parameters carry the field names, so "this." is required to assign the fields rather
		// than the parameters.
		this.m_sIdentifier = identifier;
		this.m_idStringResGroup = m_idStringResGroup;
		this.m_idStringResDescription = m_idStringResDescription;
	}

	/**
	 * Retrieves the permission instance for a given identifying string. For
	 * example, {@link #CAMERA the permission for the camera} is retrieved
	 * by:
	 * <p>
	 * {@code
	 * EPermission permission = EPermission.fromString("android.permission.CAMERA");
	 * }
	 * </p>
	 *
	 * @param identifier
	 *            The identifier of the permission.
	 * @return The permission instance for the given identifier or null.
	 */
	public static EPermission fromString(String identifier) {

		EPermission resultPermission = null;

		// A null identifier returns null without scanning the constants.
		if (identifier != null) {

			// The loop has no break. If two constants ever shared an identifier, the last one
			// declared would be returned. An unknown identifier returns null, so callers must
			// check the result.
			for (EPermission permission : values()) {
				// The match is exact and case-sensitive, e.g. "android.permission.camera" yields
				// null.
				if (permission.getIdentifier().equals(identifier)) {
					resultPermission = permission;
				}
			}
		}

		return resultPermission;
	}

	/**
	 * Retrieves the android specific identifier string for this permission.
	 * <p>
	 * Use {@link #fromString(String)} for the conversion of the identifier back
	 * into the EPermission instance.
	 * </p>
	 *
	 * @return The string representation of this permission.
	 */
	public String getIdentifier() {
		return this.m_sIdentifier;
	}

	/**
	 * Retrieves the group string resource ID.
	 * 
	 * @return The group string resource ID.
	 */
	public int getGroupResID() {
		return this.m_idStringResGroup;
	}

	/**
	 * Retrieves the description string resource ID.
	 * 
	 * @return The description string resource ID.
	 */
	public int getDescriptionResID() {
		return this.m_idStringResDescription;
	}

}
