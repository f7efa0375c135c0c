package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.io.File;

/*
 * Stand-in for the PDF viewer view (com.joanzapata.pdfview), which no reachable registry serves.
 * It renders no pages: after load() it shows the file's name, the page asked for and the page
 * count where android.graphics.pdf.PdfRenderer can read the file. No minimap, no swiping.
 */
public class PDFView extends View {
	private String text = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.GRAY);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, paint);
	}

	public class Configurator {
		private final File file;
		private int page = 1;

		private Configurator(File file) {
			this.file = file;
		}

		public Configurator defaultPage(int page) {
			this.page = page;
			return this;
		}

		/**
		 * Ignored here, whereas the library's configurator applies the minimap and swipe options.
		 */
		public Configurator showMinimap(boolean show) {
			return this;
		}

		public Configurator enableSwipe(boolean swipe) {
			return this;
		}

		/**
		 * Here only the page count is read, whereas the library renders the pages themselves.
		 */
		public void load() {
			text = file.getName();
			ParcelFileDescriptor descriptor = null;
			try {
				descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				// The renderer closes the descriptor when it is closed itself.
				PdfRenderer renderer = new PdfRenderer(descriptor);
				text += " - page " + page + " of " + renderer.getPageCount();
				renderer.close();
			} catch (Throwable ex) {
				// Not readable as a PDF (or no renderer, as under Robolectric): only the name is shown.
				try { if (descriptor != null) descriptor.close(); } catch (Throwable ex2) { }
			}
			invalidate();
		}
	}
}
