package ru.sytator.mobile.sytator.utils.events;

/**
 * Действия панели мульти выделения MainActivity (выделить все, удалить, прочитано),
 * которые выполняет фрагмент вкладки событий.
 */
public interface MultiActionFragmentCallback {
    void onSelectAllAction();

    void onDeleteAction();

    void onReadAction();
}
