package com.lanravo.fragment.base;

/**
 * Base for the screens pushed over the home screen into its contents container (help, FAQ,
 * contact, support messages, the React home). The helpers, the progress modal and navigateTo come
 * from BaseLanravoFragment; subclasses name themselves through getTitle.
 */
public abstract class BaseHomeFragment extends BaseLanravoFragment {
}
