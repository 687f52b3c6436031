package com.brarovik.hspos.ui.fragment;

/**
 * 修改框界面: a setting's entry, showing its current value ("sOldValue") above the field, as
 * FragmentArgs.editBundle packs it.
 * 
 */

public class EditFragment extends InputFragment {
}
