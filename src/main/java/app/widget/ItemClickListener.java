/*
 * Flips the ticked flag of the tapped row in place, looking it up by position in picker.items,
 * then notifies the picker's adapter so the row's checkbox redraws.
 */
package app.widget;

import android.view.View;
import android.widget.AdapterView;

import com.meltara.gallerywidget.ImagesPicker;

/**
 * A tap on a picker row toggles its tick.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final ImagesPicker picker;

    public ItemClickListener(ImagesPicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageItem item = (ImageItem) picker.items.get(position);
        item.checked = !item.checked;
        picker.adapter.notifyDataSetChanged();
    }
}
