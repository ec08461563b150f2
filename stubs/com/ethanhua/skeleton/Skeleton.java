package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the skeleton library's Skeleton (not served by Maven Central): bind(recyclerView) builds a
 * screen that, on show(), puts rows of the placeholder layout (load) in place of the real adapter, and on
 * hide() puts the real adapter back. shimmer(true) pulses the rows' alpha; the shimmer angle is accepted and
 * not drawn.
 */
public class Skeleton {
    private static final int ROWS = 10;

    public static Builder bind(RecyclerView recyclerView) {
        return new Builder(recyclerView);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private RecyclerView.Adapter<?> adapter;
        /**
         * False until shimmer(true) is called, where the library's builder shimmers by default.
         */
        private boolean shimmer;
        /**
         * Zero until load() is called, and inflating zero fails, where the library falls back to
         * its own default placeholder row.
         */
        private int layout;

        Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder adapter(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder shimmer(boolean shimmer) {
            this.shimmer = shimmer;
            return this;
        }

        public Builder angle(int angle) {
            return this;
        }

        public Builder load(@LayoutRes int layout) {
            this.layout = layout;
            return this;
        }

        public SkeletonScreen show() {
            SkeletonScreen screen = new Screen(recyclerView, adapter, new PlaceholderAdapter(layout, shimmer));
            screen.show();
            return screen;
        }
    }

    private static class Screen implements SkeletonScreen {
        private final RecyclerView recyclerView;
        private final RecyclerView.Adapter<?> actual;
        private final PlaceholderAdapter placeholders;

        Screen(RecyclerView recyclerView, RecyclerView.Adapter<?> actual, PlaceholderAdapter placeholders) {
            this.recyclerView = recyclerView;
            this.actual = actual;
            this.placeholders = placeholders;
        }

        @Override
        public void show() {
            if (recyclerView.getAdapter() != placeholders) {
                recyclerView.setAdapter(placeholders);
            }
        }

        @Override
        public void hide() {
            if (recyclerView.getAdapter() != actual) {
                recyclerView.setAdapter(actual);
            }
        }
    }

    private static class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int layout;
        private final boolean shimmer;

        PlaceholderAdapter(int layout, boolean shimmer) {
            this.layout = layout;
            this.shimmer = shimmer;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            if (shimmer) {
                Animation pulse = new AlphaAnimation(1f, 0.4f);
                pulse.setDuration(800);
                pulse.setRepeatMode(Animation.REVERSE);
                pulse.setRepeatCount(Animation.INFINITE);
                row.startAnimation(pulse);
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return ROWS;
        }
    }
}
