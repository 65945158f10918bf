/*
 * Lists the permission items an fr form can carry, each bound to the item id string held in
 * permission rows; getId gives that string, which tests compare against stored rows.
 */
package kd.fi.fr.enums;

/**
 * fr 单据的权限项，每项带一个权限项 id。
 */
public enum PermissionItemEnum {
    QUERY("fr_perm_query"),
    COPY("fr_perm_copy"),
    WRITEOFF("fr_perm_writeoff"),
    IMPORT("fr_perm_import"),
    EXPORT("fr_perm_export"),
    DISCARD("fr_perm_discard"),
    IMAGEVIEW("fr_perm_imageview"),
    WORKFLOWVIEW("fr_perm_workflowview"),
    TRACKUP("fr_perm_trackup"),
    TRACKDOWN("fr_perm_trackdown"),
    PUSH("fr_perm_push");

    private final String id;

    PermissionItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
