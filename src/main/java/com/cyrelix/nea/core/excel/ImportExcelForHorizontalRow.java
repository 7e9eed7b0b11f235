/*
 * Turns an Excel sheet where each product row lists its sizes side by side into one ObjectCreate
 * command event whose parameters hold one value array per column. createEventObjCreateWithSize
 * calls init first. init finds the product, attribute-set-instance and following level columns,
 * and loads each product's ordered size list into shared fields. getHandleDataForObjectCreate then
 * reads the sheet and expands every row into one record per size that has a non-empty level value.
 * The caller transposes those records into event parameters.
 */
package com.cyrelix.nea.core.excel;

import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.event.EventContext;
import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportExcelForHorizontalRow extends ImportExcel{
	/**
	 * Position of M_PRODUCT_ID in the column list; stays -1 until init finds it, and init throws
	 * if it is still -1.
	 */
	private int pdtIndex = -1;
	/**
	 * Largest size count of any product; sets how many size blocks are read from each row.
	 */
	private int maxSizeNum;
	/**
	 * Position of M_ATTRIBUTESETINSTANCE_ID; init throws if it is still -1.
	 */
	private int asiIndex = -1;
	/**
	 * Positions of columns whose display order comes after the attribute-set-instance column, in
	 * list order; each size block in the sheet has one cell per entry.
	 */
	private ArrayList<Integer> asiLevelIndex;
	/**
	 * Maps a product name to its sizes, ordered by numeric matrix column and then by value; a name
	 * found in more than one query row keeps the last list.
	 */
	private HashMap<String, ArrayList<String>> pdtSizeInfo;
	
	public ImportExcelForHorizontalRow(EventContext context) {
		super(context);
	}

	public DefaultWebEvent createEventObjCreateWithSize(UserWebImpl user) throws  Exception
	{
		Table table=TableManager.getInstance().getTable(tableId);
		DefaultWebEvent event = new DefaultWebEvent("CommandEvent",context);

		ArrayList<Column> columns =  table.getColumns(new int[]{1},false,Integer.MAX_VALUE);

		ArrayList<Column> directColumnOfData = new ArrayList<Column>();

		Column col = null;
		ArrayList<String> colNames = new ArrayList<String>();
		
		for(int i=0;i<columns.size();i++)
		{
			col =columns.get(i);
			colNames.add(getColumnName(col));
			
			if(col.getReferenceTable()!=null)
				directColumnOfData.add(col.getReferenceTable().getAlternateKey());
			else
				directColumnOfData.add(col);
		}
		
		// Must run before the sheet is read, because the reader uses the indexes, level positions
		// and size lists it sets.
		init(columns);
		
		JSONArray data  =null;
		
		String fileFormat= params.getProperty("file_format");
		if("xls".equals(fileFormat))
		{
			data =getHandleDataForObjectCreate(columns);
			if (data!=null&&data.length()!=0)
			{
				// transpose rows into one value array per column
				String[][] objectData=new String[colNames.size()][data.length()];
				JSONArray singleData=null;
				for(int i=0;i<data.length();i++)
				{
					singleData=data.getJSONArray(i);
					for (int j=0;j<colNames.size();j++)
					{
						// optString gives an empty string where a record is shorter, so every
						// column slot is still filled.
						objectData[j][i]=singleData.optString(j);
					}
				}
				for (int i=0;i<colNames.size();i++)
				{
					// Example: 2 records and 5 columns give 5 parameters, each a 2-element array
					// with that column's value from each record.
					event.setParameter(colNames.get(i),objectData[i]);
				}
			}
			else
			{
				for (int i=0;i<colNames.size();i++)
				{
					event.setParameter(colNames.get(i),(Object[])null);
				}
			}
			
			event.setParameter("command", "ObjectCreate");

			String key = null;
			// Copied after the command, so a request parameter with the same key replaces what was
			// set above.
			for (Iterator it=params.keySet().iterator();it.hasNext();)
			{
				key = (String)it.next();
				event.setParameter(key, params.getProperty(key));
			}
		}
		else
		{
			throw new NDSException("不支持非excel格式的尺码横排导入");
		}

		return event;
		
	}
	
	private JSONArray getHandleDataForObjectCreate(ArrayList<Column> columns) throws Exception
	{
		Workbook wb=null;
		
		// A name ending in .xlsx uses the XML workbook reader; any other name, or a null srcFile,
		// uses the binary reader.
		if(srcFile!=null&&srcFile.toLowerCase().endsWith(".xlsx"))
		{
			wb = new XSSFWorkbook(excelStream);
		}
		else
		{
			wb = new HSSFWorkbook(excelStream);
		}
		
		Sheet sheet = wb.getSheetAt(0);
		
		Row row=null;
		Cell cell=null;
		JSONArray data =new JSONArray() ;
		JSONArray singleData = null;
		
		// Reused across rows; the size and level slots are never written here, so records get
		// those values only from the size block.
		String[] common = new String[columns.size()];
		// Example: 6 columns with 2 level columns give 3, so the size block starts at sheet column
		// 3.
		int asiStartIndex= columns.size()-1-asiLevelIndex.size();
		
		String pdtName=null;
		int remainder=-1;
		int group = 0;
		ArrayList<String> sizeInfo = null;
		// the header has one row per size group plus one title row
		String sql = "select listagg(av.value, ',') within group(order by to_number(av.martixcol), av.value) sizes from m_attributevalue av, m_attribute ma where av.m_attribute_id = ma.id and av.clrsize = 2 group by av.m_attribute_id order by length(sizes) desc";
		int startIndex = QueryEngine.getInstance().doQueryObjectArray(sql, null).length();
		startIndex++;
		for (int i=startIndex;i<=sheet.getLastRowNum();i++)
		{
			row=sheet.getRow(i);
			if(!ExcelUtil.isRowNull(row))
			{
				for (int ii=0;ii<columns.size();ii++)
				{
					// Size and level columns are skipped because their cells belong to the
					// horizontal size block.
					if(asiIndex==ii||asiLevelIndex.contains(ii))
					{
					}
					else
					{
						cell=row.getCell(ii);
						common[ii]=ExcelUtil.getCellValue(cell);
					}
				}
				group=0;
				remainder=-1;
				// each size occupies asiLevelIndex.size() consecutive cells
				for (int ii=asiStartIndex;ii<asiStartIndex+maxSizeNum*asiLevelIndex.size();ii++)
				{
					// Example with 2 level columns and maxSizeNum 3: cells 3 to 8 give remainders
					// 0,1,0,1,0,1, which makes three records, one per size.
					remainder=(ii-asiStartIndex)%asiLevelIndex.size();
					if(remainder==0)
					{
						// Each block starts a new record; the size name is the group-th entry of
						// the product's list and stays unset if the product is unknown or has
						// fewer sizes.
						singleData= new JSONArray(common);
						pdtName =ExcelUtil.getCellValue(row.getCell(pdtIndex));
						if(Validator.isNotNull(pdtName))
						{
							sizeInfo = pdtSizeInfo.get(pdtName);
							if((sizeInfo!=null)&&(group<sizeInfo.size()))
								singleData.put(asiIndex, sizeInfo.get(group));
						}
					
					
						group++;
					}
					
					cell=row.getCell(ii);
					singleData.put(asiLevelIndex.get(remainder), ExcelUtil.getCellValue(cell));
					
					// After the block's last cell, the record is kept only if at least one level
					// cell is non-empty, so empty size slots add no records.
					if(remainder==asiLevelIndex.size()-1)
					{
						boolean flag = false;
						for(int iii=0;iii<asiLevelIndex.size();iii++)
						{
							if(Validator.isNotNull(singleData.optString(asiLevelIndex.get(iii))))
							{
								flag = true;
							}
						}
						if(flag)
							data.put(singleData);
					}
					
				}
			}
		}
		
		return data;
	}
	
	private void init(ArrayList<Column> cols) throws NDSException, Exception
	{
		Column col = null;
		int asiOrder=0;
		// Rebuilt on every call, while pdtIndex, asiIndex and maxSizeNum keep any earlier values.
		asiLevelIndex = new ArrayList<Integer>();
		
		int length=cols.size();
		for (int i=0;i<length;i++)
		{
			col = cols.get(i);
			if(col.getName().equals("M_PRODUCT_ID"))
			{
				pdtIndex=i;
			}
			else if(col.getName().equals("M_ATTRIBUTESETINSTANCE_ID"))
			{
				asiIndex=i;
				asiOrder = col.getDisplayOrder();
			}
			
		}
		
		if (pdtIndex==-1)
		{
			throw new NDSException("没有配置M_PRODUCT_ID");
		}
		
		if(asiIndex==-1)
		{
			throw new NDSException("没有配置M_ATTRIBUTESETINSTANCE_ID");
		}
		
		int length1=cols.size();
		for (int i=0;i<length1;i++)
		{
			col = cols.get(i);
			// Any column displayed after the attribute-set-instance column counts as a level
			// column.
			if(col.getDisplayOrder()>asiOrder&&(!col.getName().equals("M_ATTRIBUTESETINSTANCE_ID")))
			{
				asiLevelIndex.add(i);
			}
			
		}
		
		if(asiLevelIndex.size()==0)
		{
			throw new NDSException("M_ATTRIBUTESETINSTANCE_ID后面没有配置字段");
		}
		
		String sql = "select mp.name,       listagg(av.value, ',') within group(order by to_number(av.martixcol), av.value) sizes  from m_attributevalue av, m_attribute ma, m_product mp where av.m_attribute_id = ma.id   and mp.m_sizegroup_id = ma.id group by mp.name, av.m_attribute_id";
		JSONArray pdtInfo= QueryEngine.getInstance().doQueryObjectArray(sql, null);
		
		if (pdtInfo==null||pdtInfo.length()==0)
		{
			throw new NDSException("无法找到商品尺码信息!");
		}
		
		pdtSizeInfo = new HashMap<String,ArrayList<String>>();
		JSONObject singlePdtInfo = null;
		ArrayList<String> sizeList = null;
		String[] sizes =null;
		
		for(int i=0;i<pdtInfo.length();i++)
		{
			singlePdtInfo=pdtInfo.getJSONObject(i);
			sizeList = new ArrayList<String>();
			sizes=singlePdtInfo.getString("sizes").split(",");
			// maxSizeNum ends as the longest size list, so shorter products leave their trailing
			// blocks without a size name.
			if(maxSizeNum<sizes.length)
				maxSizeNum = sizes.length;
			
			for(int ii=0;ii<sizes.length;ii++)
			{
				sizeList.add(sizes[ii]);
			}
			
			pdtSizeInfo.put(singlePdtInfo.getString("name"), sizeList);
		}	
	
	}
}
