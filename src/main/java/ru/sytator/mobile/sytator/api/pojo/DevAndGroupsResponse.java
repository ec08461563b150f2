/*
 * Gson target for a single reply that bundles the cams array as CameraInfo, the groups array as
 * Group and the tariff array as TariffDetail.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DevAndGroupsResponse {

    @SerializedName("cams")
    public List<CameraInfo> cameras;

    @SerializedName("groups")
    public List<Group> groups;

    @SerializedName("tariff")
    public List<TariffDetail> tariffs;

}
