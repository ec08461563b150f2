package ru.sytator.mobile.sytator.utils.helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.api.pojo.Group;

/**
 * One group of the group tree with the groups directly under it.
 */
public class Tree implements Serializable {
    private final Group groupData;
    private final List<Tree> subs = new ArrayList<>();

    public Tree(Group groupData) {
        this.groupData = groupData;
    }

    public Group getGroupData() {
        return groupData;
    }

    public List<Tree> getSubs() {
        return subs;
    }

    /**
     * This node or the first node below it whose group id is the given one; null if none.
     */
    public Tree getNodeByID(int id) {
        if (String.valueOf(id).equals(groupData.getGroup_id())) return this;
        for (Tree sub : subs) {
            Tree node = sub.getNodeByID(id);
            if (node != null) return node;
        }
        return null;
    }
}
