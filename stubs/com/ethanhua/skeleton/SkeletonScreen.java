package com.ethanhua.skeleton;

/** Stand-in for the skeleton library's screen (not served by Maven Central): placeholders shown until hide(). */
public interface SkeletonScreen {
    void show();

    void hide();
}
