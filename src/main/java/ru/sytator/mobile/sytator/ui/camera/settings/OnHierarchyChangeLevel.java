package ru.sytator.mobile.sytator.ui.camera.settings;

import ru.sytator.mobile.sytator.api.pojo.Group;

/**
 * Told by the pages of the group tree (GroupItemFragment) what the user picks.
 */
public interface OnHierarchyChangeLevel {
    void changeHierarchyLevel(int categoryId);

    void changeHierarchyGroupsTextField(int categoryId);

    void setCurrentCategoryId(int categoryId);

    void onDeleteGroup(Group group);
}
