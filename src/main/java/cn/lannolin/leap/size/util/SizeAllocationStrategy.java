/*
 * Splits a whole quantity across sizes in proportion to percentage ratios, so the parts add up
 * exactly to the total. getQty checks that the ratios sum to about 100 and
 * getQtyWithNotCheckHundredPercentage skips that check; otherwise both run sortRatio and then
 * setQty on the shared index/before/after arrays. sortRatio must run first, because calcQty reads
 * index to decide which size takes each extra or removed unit. after is filled in place, so one
 * instance gives one result.
 */
package cn.lannolin.leap.size.util;

import com.cyrelix.nea.util.JSONUtils;
import com.cyrelix.nea.util.NDSException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 1. 比例值之和需要等于100, 由于浮点精度, 会容错 +-1;
 2. 数量按比例分配到各尺寸, 尽量接近比例精度;
 */
public class SizeAllocationStrategy {
	private static final Logger logger = LoggerFactory.getLogger(SizeAllocationStrategy.class);
	private int qtys;
	private float[] ratios;
	/**
	 * Ratio positions in priority order, filled by sortRatio; calcQty scans in this order, so
	 * earlier positions win ties when adding.
	 */
	private int[] index;
	/**
	 * Nominal share per position (ratio*qtys/100); its gap to the rounded after value decides
	 * which size gets adjusted.
	 */
	private float[] before;
	private int[] after;
	/**
	 * With floor, every rounded value is at or below its nominal share, so the sum can only fall
	 * short and calcQty only adds.
	 */
	private boolean floor = false;
	
	public SizeAllocationStrategy(int qtys, float[] ratios) {
		this.qtys = qtys; this.ratios = ratios;
		this.index = new int[ratios.length];
		this.before = new float[ratios.length];
		this.after = new int[ratios.length];
	}
	public SizeAllocationStrategy(int qtys, float[] ratios, boolean floor) {
		this.qtys = qtys; this.ratios = ratios; this.floor = floor;
		this.index = new int[ratios.length];
		this.before = new float[ratios.length];
		this.after = new int[ratios.length];
	}
	// all sort, get index of ratios
	public int[] getIndex() {
		return this.index;
	}
	
	// 比例值之和需要等于100, 由于浮点精度, 容错 +-1
	public JSONArray getQty() throws Exception {
		float sumRatio = 0f;
		for (int i=0; i<ratios.length; i++) {
			sumRatio += ratios[i];
		}
		// A sum from 99.01 to 100.99 passes; for example, 33.3+33.3+33.3=99.9 is accepted.
		if (Math.abs(sumRatio - 100) >= 1) {
			throw new NDSException("@sum_ratio_to_100@"+JSONUtils.toJSONArrayPrimitive(ratios).toString());
		}
		// A zero quantity returns the zero-filled after array without sorting.
		if (qtys == 0) {
			return new JSONArray(after);
		}
		this.sortRatio();
		this.setQty();
		return new JSONArray(after);
	}
	
	/**
	 * With no sum check, ratios summing well below 100 leave a large shortfall, which calcQty
	 * fills one unit at a time.
	 */
	public JSONArray getQtyWithNotCheckHundredPercentage() throws Exception {
		if (qtys == 0) {
			return new JSONArray(after);
		}
		this.sortRatio();
		this.setQty();
		return new JSONArray(after);
	}
	
	// 先sum每个尺寸, 总和小于总数增加, 大于总数减少, 当前总和名义值(&实际值)
	private void setQty() {
		int sum = 0;
		for (int i=0; i<ratios.length; i++) {
			//获取尺寸名义数值(比例 * 总数)
			before[i] = ratios[i] * qtys/100;
			//获取尺寸取整数值
			if (floor) {
				after[i] = (int) Math.floor(ratios[i] * qtys/100);
			} else {
				after[i] = Math.round(ratios[i] * qtys/100);
			}
			sum += after[i];
		}
		if (sum < qtys) {
			//取整后总和小于总数, 增加
			this.calcQty(sum, true);
		} else if (sum > qtys) {
			//取整后总和大于总数, 减少
			this.calcQty(sum, false);
		}
	}
	
	private void calcQty(int sum, boolean isAdd) {
		// 大于总数就减去, 小于总数就加上
		for (int  i=0; i<Math.abs(sum - qtys); i++) {
			// 增加时取(实际数值-名义数值)最小的尺寸, 减少时取最大的尺寸
			// 比例为0的尺寸不增加; 实际数值为0的尺寸不减少; 按排序后的下标顺序比较
			int minIndex = index[0];
			// Example: qtys=10, ratios {33.3,33.3,33.4} round to 3,3,3 (gaps -0.33,-0.33,-0.34);
			// the most negative gap, position 2, gets the unit, giving 3,3,4.
			float min = (float) after[minIndex] - before[minIndex];
			int maxIndex = index[0];
			float max = (float) after[maxIndex] - before[maxIndex];
			
			for (int j=1; j<index.length; j++) {
				int curIndex = index[j];
				float value = (float) after[curIndex] - before[curIndex];
				if (ratios[curIndex] > 0 && min > value) {
					min = value;
					minIndex = curIndex;
				}
				// Using <= lets a later position in index order replace an earlier one with an
				// equal gap.
				if (after[curIndex] > 0 && max <= value) {
					// 差值相同时取排序靠后的尺寸
					max = value;
					maxIndex = curIndex;
				}
			}
			
			if (isAdd) {
				after[minIndex] ++;
			} else {
				after[maxIndex] --;
			}
		}
	}
	
	// 按比例从大到小排序下标, 比例相同时按距最大比例尺寸的距离、距中间的距离、下标排序
	private void sortRatio() throws Exception {

		int maxIndex = 0;
		float max = ratios[maxIndex];
		// 最大比例相同时取最靠近中间的尺寸
		double middle = (ratios.length - 1) / 2d;
		for( int i=1; i<ratios.length ; i++){
			if (max < ratios[i]) {
				maxIndex = i;
				max = ratios[i];
			} else if(max == ratios[i] && Math.abs(maxIndex - middle) > Math.abs(i - middle)){
				maxIndex = i;
				max = ratios[i];
			}
		}
	
		ArrayList<Float> deDuplicatio = new ArrayList<>();
		// Groups positions by the float's string form, so equal ratios share one entry of
		// [distance from max, distance from middle, position] triples.
		HashMap<String, JSONArray> same = new HashMap<>();
		for (int i=0; i<ratios.length; i++) {
			JSONArray ja = new JSONArray();
			ja.put(Math.abs(i - maxIndex)).put(Math.abs(i - middle)).put(i);

			if (same.containsKey(String.valueOf(ratios[i]))) {
				same.get(String.valueOf(ratios[i])).put(ja);
			} else {
				same.put(String.valueOf(ratios[i]), new JSONArray().put(ja));
				deDuplicatio.add(ratios[i]);
				// 从指定位置向前找, 找到比他大的就放大的后面
				for (int j=deDuplicatio.size()-1; j>0; j--) {
					if (deDuplicatio.get(j) > deDuplicatio.get(j-1)) {
						float temp =  deDuplicatio.get(j);
						deDuplicatio.set(j, deDuplicatio.get(j-1));
						deDuplicatio.set(j-1, temp);
					}
				}
			}
		}
		
		// Groups are written into index from the largest ratio down, so startIndex ends at
		// ratios.length.
		int startIndex = 0;
		for (int i=0; i<deDuplicatio.size(); i++) {
			JSONArray val =same.get(String.valueOf(deDuplicatio.get(i)));
			this.bubbleSort(val);
			for (int j=0; j<val.length(); j++) {
				index[startIndex + j] = val.getJSONArray(j).getInt(2);
			}
			startIndex += val.length();
		}
	}
	
	/**
	 * Sorts the triples in place by ascending distance from the max position, then distance from
	 * the middle, then position.
	 */
	private JSONArray bubbleSort(JSONArray ja) throws Exception 
	{
		for(int i=0;i<ja.length()-1;i++){
			for(int j=0;j<ja.length()-i-1;j++){
				//从小到大排
				if(ja.getJSONArray(j).getDouble(0)>ja.getJSONArray(j+1).getDouble(0)){
					JSONArray temp = ja.getJSONArray(j);
					ja.put(j,ja.getJSONArray(j+1));
					ja.put(j+1,temp);
				} else if(ja.getJSONArray(j).getDouble(0)==ja.getJSONArray(j+1).getDouble(0)){
					// 距最大比例尺寸距离相同时, 按距中间的距离排, 再按下标排
					if (ja.getJSONArray(j).getDouble(1) > ja.getJSONArray(j+1).getDouble(1)){
						JSONArray temp = ja.getJSONArray(j);
						ja.put(j,ja.getJSONArray(j+1));
						ja.put(j+1,temp);
					} else if (ja.getJSONArray(j).getDouble(1) == ja.getJSONArray(j + 1).getDouble(1)){
						if (ja.getJSONArray(j).getDouble(2) > ja.getJSONArray(j + 1).getDouble(2)) {
							JSONArray temp = ja.getJSONArray(j);
							ja.put(j, ja.getJSONArray(j + 1));
							ja.put(j + 1, temp);
						}
					}
				}
			}
		}
		return ja;
	}
	
}
