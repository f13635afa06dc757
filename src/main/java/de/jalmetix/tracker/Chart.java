/*
 * Draws a chart in a custom View. calculateDimensions derives the canvas offset and grid spacing
 * from the current size. onDraw shifts the canvas by that offset, sets the grid paint, draws each
 * visible Graph, then shifts back. calculateDimensions reads getWidth and getHeight, so it needs a
 * laid-out view; until it runs, the offset stays at its initial (1, 1).
 */
package de.jalmetix.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class Chart extends View {
	
	/**
	 * Each constant pairs a main color and stroke width with a lighter variant.
	 */
	private enum Setting {
		SPEED(Color.RED, 0x99FF0000, 2, 1),
		ALTITUDE(Color.GREEN, 0x9900FF00, 2, 1),
		GRID(0xff393939, 0xff898989, 3f, 0);
		
		int color, light_color;
		float stroke, light_stroke;
		
		Setting(int color, int color_light, float stroke, float stroke_light) {
			this.color = color;
			this.light_color = color_light;
			this.stroke = stroke;
			this.light_stroke = stroke_light;
		}
	}

	private class Graph {
		
		private boolean visible;
		private Path path, plain;
		private Setting setting;
		private String label;
		
		Graph() {
			this.visible = false;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public void setVisibility(boolean value) {
			visible = value;
		}
		
		public void setPath(Path path) {
			this.path = path;
		}
		
		public void setPlain(Path path) {
			this.plain = path;
		}

		public void draw(Canvas c) {

		}
	}
	
    private Graph speed = new Graph(), altitude = new Graph();
    
    private String xAxes_label = "Strecke (m)";
    
	private Paint paint;
	
	private int hStrokeGap, vStrokeGap, numOfHStrokes;
	private final int padding_w = 4, padding_h = 6, numOfVStrokes = 10;
	
	private float[] trans = {1, 1};

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas c) {
		c.translate(trans[0], trans[1]);		
		drawKO(c);
		
		if (speed.isVisible()) speed.draw(c);
		if (altitude.isVisible()) altitude.draw(c);
		
		// Undoing the shift lets super.onDraw work in unshifted coordinates.
		c.translate(-trans[0], -trans[1]);
		super.onDraw(c);
	}
	
	private void drawKO(Canvas c) {
		paint.setColor(Setting.GRID.color);
		paint.setStrokeWidth(Setting.GRID.stroke);
	}

	public void calculateDimensions() {
		int w = getWidth();
		int h = getHeight();
		
		trans[0] = padding_w;
		// Placing the origin padding_h above the bottom edge starts drawing near the lower-left
		// corner.
		trans[1] = h - padding_h;
		
		// Example: a width of 404 gives (404 - 8) / 10 = 39 by integer division. Widths under 18
		// give 0, and the division on the next line then throws ArithmeticException.
		vStrokeGap = (w - (padding_w * 2)) / numOfVStrokes;
		hStrokeGap = vStrokeGap;
		
		numOfHStrokes = (h - (padding_h * 2)) / hStrokeGap;
		
	}

	public void calculatePaths() {
	}
	
}
