/*
 * Immutable description of a camera model picked while adding a camera: its model name and whether
 * it has an Ethernet port. getImage picks one of two drawables by that flag.
 */
package ru.sytator.mobile.sytator.api.pojo;

import ru.sytator.mobile.sytator.R;

public class NewlyAddedCamera {

    private final String cameraModelName;
    private final boolean cameraHasEthernetPort;

    public NewlyAddedCamera(String cameraModelName, boolean cameraHasEthernetPort) {
        this.cameraModelName = cameraModelName;
        this.cameraHasEthernetPort = cameraHasEthernetPort;
    }

    public String getCameraModelName() {
        return cameraModelName;
    }

    public boolean isCameraHasEthernetPort() {
        return cameraHasEthernetPort;
    }

    public int getImage() {
        return cameraHasEthernetPort ? R.drawable.group5982 : R.drawable.group5978;
    }

    /**
     * These defaults are fixed literals, the same for every instance.
     */
    public String getDefaultLogin() {
        return "admin";
    }

    public String getDefaultEmail() {
        return "default@mail.example";
    }

}
