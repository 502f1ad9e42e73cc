/*
 * Adapter for feed entries stored as string maps with keys such as title, description, pubDate,
 * author and enclosure_url. getView inflates the cell once per new row, caches its views in a
 * PointsHolder tag, then shows the enclosure image, the title, the description as plain text and a
 * date-and-author line. Rows are wired to onClickListener, which forwards taps to the item
 * listener set on CommonAdapter.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.R;

import java.util.HashMap;

import org.jsoup.Jsoup;

public class OACAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {

    /**
     * Per-row cache of the feed entry, its position and the cell views.
     */
    public class PointsHolder {
        // CELL INFO
        public T t;
        public int position;

        public ImageView image;
        public ProgressBar progress;
        public TextView nome;
        public TextView description;
        public TextView data;
    }

    private Fragment fParent;

    /**
     * Points at the holder of the row bound last; getView binds all fields through it.
     */
    private PointsHolder holder;

    public OACAdapter()
    {
        super();
    }

    public OACAdapter(Context ctx) {

        super(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T t = this.items.get(position);

        // Only new views are inflated and given the click listener; reused views keep theirs and
        // just get the holder rebound.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_oac_cell, null);

            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;

            holder.image = (ImageView) convertView.findViewById(R.id.cell_image);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.cell_image_progress);
            holder.nome	= (TextView) convertView.findViewById(R.id.cell_nome);
            holder.description = (TextView) convertView.findViewById(R.id.cell_descr);
            holder.data = (TextView) convertView.findViewById(R.id.cell_data);

            convertView.setTag(holder);
            convertView.setOnClickListener(onClickListener);
            convertView.setClickable(true);
        } else {
            holder = (PointsHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }

        t = this.holder.t;

        // A present enclosure_url is loaded into the image view from its URI. Without one, both
        // the image and its progress bar are hidden.
        if (t.containsKey("enclosure_url") && t.get("enclosure_url") != null) {
            holder.image.setVisibility(View.VISIBLE);
            this.holder.image.setImageURI(Uri.parse(t.get("enclosure_url")));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }

        if (t.containsKey("title") && ! t.get("title").equals("")) {
            this.holder.nome.setText(t.get("title"));
        } else {
            this.holder.nome.setText("");
        }
        // Jsoup also decodes entities, so "<p>A &amp; B</p>" is shown as "A & B".
        if (t.containsKey("description") && ! t.get("description").equals("")) {
            String descr = t.get("description");
            // strip the HTML markup, keeping only the text
            descr = Jsoup.parse(descr).text();
            this.holder.description.setText(descr);
        } else {
            this.holder.description.setText("");
        }
        // Builds the line as "pubDate | author", dropping the author part when it is empty. A
        // missing pubDate clears the line even if there is an author.
        if (t.containsKey("pubDate") && t.get("pubDate") != null) {
            String dataAuthor = t.get("pubDate");
            if (t.containsKey("author") && t.get("author") != null && ! t.get("author").equals("")) {
                dataAuthor += " | " + t.get("author");
            }
            this.holder.data.setText(dataAuthor);
        } else {
            this.holder.data.setText("");
        }

        return convertView;
    }

    public void setFParent(Fragment fParent) {
        this.fParent = fParent;
    }

    /**
     * Hides CommonAdapter's onClickListener; this is the one attached to rows created above.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            itemActionClickListener.onClick(v);
        }
    };

    protected View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            infoActionClickListener.onClick(v);
        }
    };
}
