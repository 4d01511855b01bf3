package com.milerio.android.permission;

import android.Manifest;

import res.AppStrings;

/** Android permissions the app asks for, with their label resources. */
public enum PermissionType {
    /**
     * Title resources are shared within a group, for example contacts by READ_CONTACTS and
     * GET_ACCOUNTS, and phone by READ_PHONE_STATE and CALL_PHONE. Descriptions are per permission.
     */
    CAMERA(Manifest.permission.CAMERA, AppStrings.permission_camera_title, AppStrings.permission_camera_description),
    READ_CONTACTS(Manifest.permission.READ_CONTACTS, AppStrings.permission_contacts_title, AppStrings.permission_read_contacts_description),
    GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS, AppStrings.permission_contacts_title, AppStrings.permission_get_accounts_description),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, AppStrings.permission_location_title, AppStrings.permission_location_description),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, AppStrings.permission_phone_title, AppStrings.permission_read_phone_state_description),
    CALL_PHONE(Manifest.permission.CALL_PHONE, AppStrings.permission_phone_title, AppStrings.permission_call_phone_description),
    SEND_SMS(Manifest.permission.SEND_SMS, AppStrings.permission_sms_title, AppStrings.permission_sms_description),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppStrings.permission_storage_title, AppStrings.permission_storage_description);

    public final String permissionName;
    public final int titleResId;
    public final int descriptionResId;

    PermissionType(String permissionName, int titleResId, int descriptionResId) {
        this.permissionName = permissionName;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
    }

    /** Looks up a permission by its Android permission name.
     * @param permission string key of the permission
     * @return PermissionType enum object that matches the string key denoting the permission, null in case of absence of match
     */
    public static PermissionType fromPermissionName(String permission) {
        // Returns null for a null name or for a name that matches no constant. Names are distinct,
        // so at most one constant matches.
        PermissionType key = null;
        if (permission == null) {
            return key;
        }
        
        for (PermissionType entry : values()) {
            if (entry.getPermissionName().equals(permission)) {
                key = entry;
            }
        }
        return key;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getPermissionName() {
        return permissionName;
    }
}
