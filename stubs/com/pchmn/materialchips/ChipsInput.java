// Stand-in for the MaterialChipsInput library (not served by any registry): the selected chips and a text field
// that turns typed text into a chip through the factory (suggesting names from the filterable list); only the
// members this app calls.
package com.pchmn.materialchips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;

public class ChipsInput extends LinearLayout {
    public interface ChipFactory {
        /** A chip for the typed text, or null to reject it. */
        ChipInterface createChip(String text);
    }

    private final List<ChipInterface> selected = new ArrayList<>();
    private final LinearLayout chips;
    private final AutoCompleteTextView editText;
    private ChipFactory factory;

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Chips are stacked one under another here, while the library flows them along rows.
        chips = new LinearLayout(context);
        chips.setOrientation(VERTICAL);
        addView(chips);
        editText = new AutoCompleteTextView(context);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                addTypedChip();
                return true;
            }
            return false;
        });
        editText.setOnItemClickListener((parent, view, position, id) -> addTypedChip());
        addView(editText);
    }

    public void setChipFactory(ChipFactory factory) {
        this.factory = factory;
    }

    public void setFilterableList(List<? extends ChipInterface> list) {
        List<String> labels = new ArrayList<>();
        for (ChipInterface chip : list) labels.add(chip.getLabel());
        editText.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, labels));
    }

    public List<ChipInterface> getSelectedChipList() {
        return selected;
    }

    public void addChip(final ChipInterface chip) {
        selected.add(chip);
        final ChipView view = new ChipView.Builder(getContext()).build();
        view.setChip(chip);
        view.setOnDeleteClicked(v -> {
            selected.remove(chip);
            chips.removeView(view);
        });
        chips.addView(view);
    }

    private void addTypedChip() {
        ChipInterface chip = factory != null ? factory.createChip(editText.getText().toString()) : null;
        if (chip != null) {
            addChip(chip);
            editText.setText("");
        }
    }
}
