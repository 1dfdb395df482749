/*
 * Shows the selected car's spending per category as a pie chart. fillContent builds content as a
 * header row, one row per fuel or consumption group ordered by sum descending, and a total row.
 * drawPlot turns those rows into slices. When a car is chosen (id_car > 1), onCreate sets up the
 * renderer and chart view before drawing. Otherwise it only opens the car selection dialog.
 * mSeries and mRenderer must stay index-aligned, one renderer per slice, because the click handler
 * looks renderers up by slice index.
 */
package ru.branetia.autolog.stat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;

/**
 * Отображать список расходов, сгруппированных по категориям
 */
public class StatConsumsGroupsActivity extends StatConsumsActivity {

	// Создаем набор цветов для диаграммы
	public static int[] COLORS =  new int[] { Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.RED, Color.YELLOW };
	/**
	 * Slice i is drawn with renderer i of mRenderer, so every add here is paired with an
	 * addSeriesRenderer.
	 */
	public CategorySeries mSeries = new CategorySeries("");
	public DefaultRenderer mRenderer = new DefaultRenderer();
	/**
	 * Created only in onCreate's car-selected branch; drawPlot calls repaint on it, so drawPlot
	 * must not run before that.
	 */
	public GraphicalView mChartView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.rs_consums_by_groups));
        // Проверяем что текущие настройки позволяют просматривать расходы, т.е. что выбрана машина
        if (id_car > 1) {
	        // Настраиваем диаграмму
	        mRenderer.setZoomButtonsVisible(true);
	        // The first slice starts at 180 degrees, the left side of the pie.
	        mRenderer.setStartAngle(180);
	        mRenderer.setDisplayValues(false);
	        // Converts 18 sp to pixels using the display's scaled density; at a scaled density of
	        // 2.0 this gives 36 px.
	        float textSize =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getApplicationContext().getResources().getDisplayMetrics());
	        mRenderer.setLabelsTextSize(textSize);
	        mRenderer.setLabelsColor(Color.BLACK);
	        mRenderer.setLegendTextSize(textSize);
	        mRenderer.setShowLegend(false);
	        mRenderer.setLegendHeight(40);
	        
	        LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
	        layout.setVisibility(View.VISIBLE);
	        mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
	        // Without this, getCurrentSeriesAndPoint in the listener would not report tapped
	        // slices.
	        mRenderer.setClickEnabled(true);
	        mChartView.setOnClickListener(new View.OnClickListener() {
	  	      public void onClick(View v) {
	  	        // Null when the tap falls outside every slice; nothing changes then.
	  	        SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
	  	        if (seriesSelection!=null) {
		  	        // Highlights the tapped slice and clears all others; getSeriesRendererAt(i)
		  	        // relies on there being one renderer per slice.
		  	        for (int i = 0; i < mSeries.getItemCount(); i++) {
		  	          SimpleSeriesRenderer renderer = mRenderer.getSeriesRendererAt(i);
		  	          renderer.setHighlighted(i == seriesSelection.getPointIndex());
		  	        }
		  	        mChartView.repaint();
		  	        String category_name = mSeries.getCategory(seriesSelection.getPointIndex());
		  	        // The value is cast to int and formatted with grouping, e.g. 12345.0 becomes
		  	        // "12,345" in an English locale, followed by the currency string.
		  	        Toast.makeText(StatConsumsGroupsActivity.this, category_name + " " + String.format("%,d", (int) seriesSelection.getValue()) + getResources().getString(R.string.rs_ei_currency), Toast.LENGTH_SHORT).show();
	  	        }
	  	      }
	  	    });
	        layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        
	        drawPlot();
        } else {
        	// No chart view is created on this path, so drawPlot is not called.
        	this.selectCar();
        }
	}

	/**
	 * Запрашиваем у пользоватея выбрать одну из доступных машин
	 */
	@Override
	public void selectCar() {
		// Yields -1 when the current id is not in aCarId, so the dialog opens with no item
		// checked.
		int checkedItem = aCarId.indexOf(String.valueOf(id_car));
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.rs_select_car));
        alertDialog.setSingleChoiceItems(aCar.toArray(new String[aCar.size()]), checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
				SharedPreferences.Editor prefs_editor = prefs.edit();
				BaseActivity.clearCarPrefs(prefs_editor, Integer.valueOf(aCarId.get(which).toString()) );
				// commit writes synchronously, so the stored choice is in place before the new
				// activity instance starts.
				prefs_editor.commit();
    			// Starts a fresh instance of this activity so the chart is rebuilt for the chosen
    			// car; this instance is not finished.
    			Intent intent = new Intent(getApplicationContext(), StatConsumsGroupsActivity.class);
    			startActivity(intent);
			}
		});
        alertDialog.setNegativeButton(getResources().getString(R.string.rs_cancel), null);
        alertDialog.create().show(); 
	}

	/**
	 * Рисуем диаграмму, используя имеющиеся данные о расходах
	 */
	public void drawPlot() {
        Boolean draw_other = false;
        double other_value = 0;
        // Добавляем не более 5 записей, в остальном случае
        // оставшиеся записи считаются как "прочее"
        Integer draw_threshold = 5;
		// Starts at 1 and stops before the last row to skip the header and the total row. With 8
		// categories, content has 10 rows: i = 1..5 become slices and i = 6..8 are summed into
		// "other".
		for(Integer i = 1; i < content.size()-1; i++) {
			String[] item = content.get(i);
			String category_name = item[0];
			// The amount was formatted with the locale's grouping separators (",", no-break
			// space), so every non-digit is removed before it is parsed back.
			double category_s = getDoubleFromString( item[1].replaceAll("\\D","") );
			// Rows arrive sorted by sum descending, so the five largest categories get their own
			// slices.
			if (i - 1 < draw_threshold) {
				mSeries.add(category_name, category_s);
			    SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
		        // There are at most five slices plus "other", so count-1 stays within 0..5 and no
		        // color repeats.
		        renderer.setColor(COLORS[(mSeries.getItemCount() - 1) % COLORS.length]);
		        mRenderer.addSeriesRenderer(renderer);
				mChartView.repaint();
			} else {
				other_value = other_value + category_s;
				draw_other = true;
			}
		}
		// Set only when there is at least a sixth category.
		if (draw_other == true) {
			mSeries.add(getResources().getString(R.string.rs_consums_other), other_value);
	        SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
	        renderer.setColor(COLORS[(mSeries.getItemCount() - 1) % COLORS.length]);
	        mRenderer.addSeriesRenderer(renderer);
			mChartView.repaint();			
		}
	}

	@Override
	public void fillContent() {
		// Row 0 is the header, which drawPlot skips.
		content = new ArrayList<String[]>();
		// Добавляем в начало списка заголовок
		content.add(new String[]{"Категория", "Сумма", "_id"});
		// Fuel costs for the car are summed into one row named by a string resource, and each
		// consumption group is summed into its own row. Only positive costs within the period
		// filters count. car_filterExpr is followed by AND, so it must supply the WHERE condition.
		// UNION drops identical rows, and ORDER BY 3 sorts by s_cost descending.
		String sql_query = "SELECT"
					+ "\nfuels._id as _id,"
					+ "\n\"" + getResources().getString(R.string.rs_stat_group_fuel) + "\" as group_name,"
					+ "\nSUM(fuels.cost) AS s_cost"
					+ "\nFROM fuels"
					+ "\n" + car_filterExpr + " AND cast(fuels.cost as numeric) > 0 "
					+ "\n" + fuels_period_filterExpr
					+ "\nGROUP BY fuels.id_car"
					+ "\n\nUNION"
					+ "\n\nSELECT"
					+ "\nconsums._id as _id,"
					+ "\nsconsum_groups.name as group_name,"
					+ "\nSUM(consums.cost) AS s_cost"
					+ "\nFROM consums"
					+ "\nLEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id"
					+ "\n" + car_filterExpr + " AND cast(cost as numeric) > 0"
					+ "\n" + consum_period_filterExpr
					+ "\nGROUP BY consums.id_group"
					+ "\n\nORDER BY 3 DESC"
					+ "\n";
		recordCursor = db.rawQuery(sql_query, null);
		// With no rows, content ends up as just the header and total rows, so drawPlot draws
		// nothing.
		if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            while(!recordCursor.isAfterLast()){
            	// наполняем наш массив
            	s_cost = recordCursor.getInt( recordCursor.getColumnIndexOrThrow("s_cost"));
            	s_cost_total = s_cost_total + s_cost;
            	content.add(new String[]{
			  			   recordCursor.getString(recordCursor.getColumnIndex("group_name")),
			  			   String.format("%,d", s_cost),
			  			   recordCursor.getString(recordCursor.getColumnIndex("_id"))
			  	});
            	recordCursor.moveToNext();
            }
		}
		recordCursor.close();        
		// The total row must stay last because drawPlot stops before the final row.
		content.add(new String[]{getResources().getString(R.string.rs_total),
				String.format("%,d", s_cost_total), "0"});
	}	

}
