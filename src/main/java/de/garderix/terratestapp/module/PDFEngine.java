/*
 * Renders measurement reports as PDF pages with the PDFjet library, one A4 portrait page per
 * MeasurementData entry. createPDF opens the output file, reads the UI language, builds the two
 * shared fonts and then calls createPage for each entry. createPage draws fixed-position blocks
 * from top to bottom: the sender header with logo, a centred title, an info table, a result table,
 * the photo and chart side by side, and a map image with an EVD label. The pdf, regularFont,
 * boldFont and language fields are set by createPDF and read by the drawing steps, so createPage
 * only works after createPDF has set them up. Each step resizes the shared fonts before drawing,
 * and a Russian locale moves every block from the result table down by 20 points.
 */
package de.garderix.terratestapp.module;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pdfjet.A4;
import com.pdfjet.Align;
import com.pdfjet.Border;
import com.pdfjet.Cell;
import com.pdfjet.Color;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Operation;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextLine;

import de.garderix.terratestapp.R;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.UserProfile;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class PDFEngine {
    private static final String TAG = "PDFEngine";

    /**
     * Source of resources, locale, assets and shared preferences for every drawing step.
     */
    private final Context context;
    private final UserProfile userProfile;
    /**
     * Created anew by each createPDF call around its output stream; fonts and images are
     * constructed against this instance.
     */
    private PDF pdf;
    /**
     * Absolute path of the file that createPDF is writing, which it returns on success.
     */
    private String fileName;

    /**
     * Shared by all pages and all steps. Each drawing method sets the size it needs first, so the
     * size in effect at any point depends on which step ran last.
     */
    private Font regularFont;
    private Font boldFont;

    /**
     * Language code read once per createPDF call; ru and pl change the title splitting, the legend
     * spacing and the width of the map label box.
     */
    private String language;

    //information bar above of table
    private static final float PDF_INFO_HEIGHT = 100.0f;

    private static final float PDF_GRAPH_HEIGHT = 200.0f;

    //parts of height of the document
    private static final float PDF_TITLE_HEIGHT = 90.0f;
    private static final float PDF_RESULT_HEIGHT = 50.0f;
    private static final float PDF_DOCUMENT_VERTICAL_SPACE = 20.0f;

    /**
     * Left and right page margin. Table positions, image positions and the usable width derive
     * from it: 595 − 2 × 20 = 555 points on an A4 page.
     */
    private static final float PDF_DOCUMENT_PADDING_SPACE = 20.0f;

    /**
     * Extra inset that moves the chart and the map image in from the page margin.
     */
    private static final float PDF_GRAPH_PADDING_SPACE = 10.0f;

    //height of document header
    private static final float PDF_HEADER_HEIGHT = 80.0f;

    /**
     * The profile object is created once and used for every page of every PDF this engine writes.
     */
    public PDFEngine(Context context) {
        this.context = context;
        userProfile = new UserProfile(this.context);
        Log.v(TAG, "userProfile: "+userProfile.toString());
    }

    /**
     * Writes one A4 portrait page per list entry into a single file named after the first entry,
     * under GARDERIX in external storage. Returns the path, or null for a null or empty list or
     * any failure. The GARDERIX directory must exist, because FileOutputStream does not create
     * directories.
     */
    public String createPDF(ArrayList<MeasurementData> measurementDataList) {
        Log.v(TAG, "createPDF");

        // A null or empty list skips everything and returns null without creating a file.
        if(measurementDataList != null && measurementDataList.size() > 0) {
            //create and open pdf file
            FileOutputStream fileOutputStream = null;
            try {
                // Appending "" turns the storage directory File into its path string.
                String storagePath = Environment.getExternalStorageDirectory()+"";
                // Only the first entry supplies the name, so every page goes into that one file,
                // and a later call whose first entry has the same name replaces it.
                fileName = storagePath + GarderixDefinition.GARDERIX_OPEN_DIR + measurementDataList.get(0).generateTTDFileName() + GarderixDefinition.PDF_FILE_EXTENSION;
                Log.v(TAG, "fileName: " + fileName);
                fileOutputStream = new FileOutputStream(fileName);
                pdf = new PDF(fileOutputStream);
                // Read here so the font builders and the drawing steps see the same language for
                // the whole document.
                language = context.getResources().getConfiguration().locale.getLanguage();

                // Fonts are constructed against the pdf instance, so they must be built after it
                // and before any page is drawn.
                createRegularFont();
                createBoldFont();

                for (int d=0; d<measurementDataList.size(); d++) {
                    // The page is added before the null check, so a null entry leaves a blank page
                    // in the document.
                    Page page = new Page(pdf, A4.PORTRAIT);
                    Log.v(TAG, "page size: "+page.getWidth()+"-"+page.getHeight());

                    //get the measurement data from the list
                    MeasurementData measurementData = measurementDataList.get(d);
                    if(measurementData != null) {
                        Log.v(TAG, "measurementData Log: " + measurementData.toString());

                        // createPage catches its own exceptions, so one failing entry does not
                        // stop the pages after it.
                        createPage(page, measurementData);

                    } else {
                        Log.e(TAG, "measurementData invalid");
                    }
                }

                // flush writes the finished document through the stream, which is closed
                // afterwards because the PDF object was built on it.
                pdf.flush();
                fileOutputStream.close();

                return fileName;
            } catch (Exception e) {
                // Any failure here ends the whole run: the partly written file stays on disk and
                // the method returns null.
                e.printStackTrace();
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Draws the blocks in a fixed order that the font sizes depend on, because each step sets only
     * the sizes it needs. For example, the map label measures its text with the size the chart
     * step left behind. An exception in any step ends the page at that point, so a photo name
     * whose file is missing also leaves out the chart and the map.
     */
    public void createPage(Page page, MeasurementData measurementData) {
        Log.v(TAG, "createPage");

        try {
            Log.v(TAG, "page size: "+page.getWidth()+"-"+page.getHeight());

            //create document object
            createDocumentHeader(page, measurementData);

            createDocumentTitle(page, measurementData);
            createMeasurementInfoTable(page, measurementData);
            createMeasurementResultTable(page, measurementData);

            drawMeasurementPhoto(page, measurementData);
            drawMeasurementGraph(page, measurementData);
            drawGoogleMapImage(page, measurementData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the sender block as a borderless one-column table at (20, 20), with one profile field
     * per row, and places the logo at the top right.
     */
    private void createDocumentHeader(Page page, MeasurementData measurementData) throws Exception {
        Log.v(TAG, "createDocumentHeader");

        //set the size for the next printings
        boldFont.setSize(10.0f);
        regularFont.setSize(10.0f);

        Table table = new Table();
        List<List<Cell>> tableData = new ArrayList<List<Cell>>();
        List<Cell> cellList;
        Cell cell;
        cellList = new ArrayList<Cell>();
        cell = new Cell(boldFont);
        cell.setText(userProfile.getCompany());
        cellList.add(cell);
        tableData.add(cellList);
        cellList = new ArrayList<Cell>();
        cell = new Cell(boldFont);
        cell.setText(userProfile.getUserName());
        cellList.add(cell);
        tableData.add(cellList);
        cellList = new ArrayList<Cell>();
        cell = new Cell(boldFont);
        cell.setText(userProfile.getAddress());
        cellList.add(cell);
        tableData.add(cellList);
        cellList = new ArrayList<Cell>();
        cell = new Cell(boldFont);
        cell.setText(userProfile.getPostcode() + " " + userProfile.getCity());
        cellList.add(cell);
        tableData.add(cellList);
        cellList = new ArrayList<Cell>();
        cell = new Cell(boldFont);
        String text = "";
        // With only a telephone number the line is its label, a colon, two spaces and the number.
        // The fax part is appended after one space. If both are empty, the row is still drawn with
        // empty text.
        if(userProfile.getTelephone().length() > 0) {
            text = context.getResources().getString(R.string.pref_user_profile_telephone) + ":  " + userProfile.getTelephone();
        }
        if(userProfile.getFax().length() > 0) {
            text = text + (text.length() > 0 ? " " : "") + context.getResources().getString(R.string.pref_user_profile_fax) + ":  " + userProfile.getFax();
        }
        cell.setText(text);
        cellList.add(cell);
        tableData.add(cellList);
        table.setData(tableData);
        table.setLocation(20, 20);
        table.setNoCellBorders();
        table.setBottomMargin(-1);

        table.drawOn(page);

        //draw the logo
        String logoPath = UserProfile.getLogoFileNameInstance(context);
        try {
            FileInputStream fileInputStream = new FileInputStream(logoPath);
            Image image = new Image(pdf, fileInputStream, 1);
            Log.v(TAG, "image size: "+image.getWidth()+"-"+image.getHeight());

            // Scales the logo to 56 points tall and keeps its aspect ratio; for example, a height
            // of 200 gives a scale of 0.28.
            double scale = 56.0 / image.getHeight();
            image.scaleBy(scale);
            Log.v(TAG, "image size: "+image.getWidth()+"-"+image.getHeight());

            // Right-aligns the logo at the 20-point margin: on a 595-point page, a 140-point-wide
            // logo starts at x = 435.
            image.setPosition(page.getWidth() - PDF_DOCUMENT_PADDING_SPACE - image.getWidth(), 20);
            image.drawOn(page);
        } catch (FileNotFoundException e) {
            Log.e(TAG,e.toString());
        }

    }

    /**
     * Draws the title in bold at 24 points and the subtitle in regular at 14 points, each
     * horizontally centred. Russian and Polish texts that are too long are split over two lines.
     */
    private void createDocumentTitle(Page page, MeasurementData measurementData) throws Exception {
        Log.v(TAG, "createDocumenttitle on y: "+(PDF_DOCUMENT_PADDING_SPACE + PDF_HEADER_HEIGHT + (2*PDF_DOCUMENT_VERTICAL_SPACE)));

        //set the size for the next printings
        boldFont.setSize(24.0f);
        regularFont.setSize(14.0f);

        double x;
        // Baseline of the first title line: 20 + 80 + 2 × 20 = 140 points from the top of the
        // page.
        float y = PDF_DOCUMENT_PADDING_SPACE +PDF_HEADER_HEIGHT + (2*PDF_DOCUMENT_VERTICAL_SPACE);//middle

        // Counts the title lines so that the subtitle starts below the last one.
        int multiLine = 1;
        String text = context.getResources().getString(R.string.pdf_title);
        // Only Russian and Polish titles longer than 34 characters are split. The split is at the
        // fixed index 33, not at a word boundary, and each part is centred on its own.
        if(text.length() > 34 && ((language.equals("ru") || language.equals("pl")))) {
            //needs two lines
            int pos = 33;
            String partText1 = text.substring(0,pos);
            String partText2 = text.substring(pos);

            //define text line
            TextLine textLine = new TextLine(boldFont);
            textLine.setText(partText1);

            x = getTextLineXByHorizontalCenter(textLine, page);
            textLine.setPosition(x, y);

            textLine.drawOn(page);

            //Second line
            TextLine textLine2 = new TextLine(boldFont);
            textLine2.setText(partText2);

            x = getTextLineXByHorizontalCenter(textLine2, page);
            // The second title line sits 20 points lower, at 160.
            textLine2.setPosition(x, y + 20.0f);

            textLine2.drawOn(page);

            multiLine++;
        } else {
            TextLine textLine = new TextLine(boldFont);
            textLine.setText(text);

            x = getTextLineXByHorizontalCenter(textLine, page);
            textLine.setPosition(x, y);

            textLine.drawOn(page);
        }

        text = context.getResources().getString(R.string.pdf_sub_title);

        // Russian and Polish subtitles longer than 45 characters are split after 44 characters, or
        // after 45 for Polish. Other languages stay on one line whatever their length.
        if(text.length() > 45 && ((language.equals("ru") || language.equals("pl")))) {
            int pos = 44;
            if(language.equals("pl")) {
                pos = 45;
            }

            String partText1 = text.substring(0,pos);
            String partText2 = text.substring(pos);

            //define the text line
            TextLine textLine = new TextLine(regularFont);
            textLine.setText(partText1);

            double textLineWidth = textLine.getWidth();
            Log.v(TAG, "subtitle text width: "+textLineWidth);

            x = getTextLineXByHorizontalCenter(textLine, page);
            // y + multiLine × 20 gives 160 after a one-line title and 180 after a two-line title.
            textLine.setPosition(x, y + (float)multiLine * 20.0f);

            textLine.drawOn(page);

            TextLine textLine2 = new TextLine(regularFont);
            textLine2.setText(partText2);

            textLineWidth = textLine2.getWidth();
            Log.v(TAG, "subtitle text width: "+textLineWidth);

            x = getTextLineXByHorizontalCenter(textLine2, page);
            textLine2.setPosition(x, y + 20.0f + ((float)multiLine * 20.0f));

            textLine2.drawOn(page);
        } else {
            TextLine textLine = new TextLine(regularFont);
            textLine.setText(text);

            double textLineWidth = textLine.getWidth();
            Log.v(TAG, "subtitle text width: "+textLineWidth);

            x = getTextLineXByHorizontalCenter(textLine, page);
            textLine.setPosition(x, y + (float)multiLine * 20.0f);

            textLine.drawOn(page);
        }

    }

    /**
     * Returns the x that centres the line: half the page width minus half the text width. For
     * example, a 300-point line on A4 gives 297.5 − 150 = 147.5. The width comes from the font's
     * current size, so callers set the size first. Text wider than the page gives a negative x.
     */
    private double getTextLineXByHorizontalCenter(TextLine textLine, Page page) {
        Log.v(TAG, "getTextLineXByHorizontalCenter");

        //center the text on the page
        double x = page.getWidth() / 2.0;
        x = x - (textLine.getWidth() / 2.0);

        return x;
    }

    /**
     * Builds a borderless four-column table in which label and value cells alternate. The values
     * come from the measurement profile, the user profile and the measurement itself.
     */
    private void createMeasurementInfoTable(Page page, MeasurementData measurementData) throws Exception {
        //INFO TABLE
        float startOnY = 210.0f;
        Log.v(TAG, "createMeasurementInfoTable "+startOnY);

        //set the size for the next printings
        boldFont.setSize(8.0f);
        regularFont.setSize(8.0f);

        //create table
        Table table = new Table();//create new table instance
        List<List<Cell>> tableData = new ArrayList<List<Cell>>();//contain table rows (list of lists)
        List<Cell> cellList;//table row (list of cells)
        Cell cell;

        //first row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_customer));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getCustomer());
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_layer));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getLayerInString(context));
        cellList.add(cell);
        tableData.add(cellList);

        //second row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_building_project));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getPlace());
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_soil_type));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getSoilTypeInString(context));
        cellList.add(cell);
        tableData.add(cellList);

        //third row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_point));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getPoint());
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_soil_group));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getSoilGroupInString(context));
        cellList.add(cell);
        tableData.add(cellList);


        //additional row (Russian only)
        if(context.getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            cellList = new ArrayList<Cell>();
            cell = new Cell(regularFont);
            cell.setText(context.getResources().getString(R.string.pref_measurement_profile_point1));
            cellList.add(cell);
            cell = new Cell(regularFont);
            cell.setText("");
            cellList.add(cell);
            cell = new Cell(regularFont);
            cell.setText("");
            cellList.add(cell);
            cell = new Cell(regularFont);
            cell.setText(measurementData.getMeasurementProfile().getSoilGroupInString2(context));
            cellList.add(cell);

            tableData.add(cellList);
        }


        //forth row (notice and soil texture)
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_notice));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getNotice());
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_soil_texture));
        cellList.add(cell);
        cell = new Cell(regularFont);
        // The soil texture value is always drawn blank.
        cell.setText("");
        cellList.add(cell);
        tableData.add(cellList);



        //fifth row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_measurement_by_name));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(userProfile.getTitle()+" "+userProfile.getFirstName()+" "+userProfile.getLastName());
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_weather));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getWeather());
        cellList.add(cell);
        tableData.add(cellList);

        //sixth row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_measurement_date));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getDateInString(context.getResources().getConfiguration().locale));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_measurement_count));
        cellList.add(cell);
        cell = new Cell(regularFont);
        // The measurement count column shows the record id of the measurement.
        cell.setText(Integer.valueOf(measurementData.getId()).toString());
        cellList.add(cell);
        tableData.add(cellList);

        //seventh row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.calibration_device_id));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getDeviceId());
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_company));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pdf_company_name));
        cellList.add(cell);
        tableData.add(cellList);


        //last row
        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.gps_position)+":");
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getGpsLatLngInPDFString(context.getResources().getConfiguration().locale));
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.utm_coordinate)+":");
        cellList.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getUTMInString());
        cellList.add(cell);
        tableData.add(cellList);


        //add data to table
        table.setData(tableData);

        //define the width for every colum
        for(int i=0; i < 4; i++) {
            if(i == 1 || i == 3) {
                table.setColumnWidth(i, (((page.getWidth() - (2.0f * PDF_DOCUMENT_PADDING_SPACE)) / 2.0f) / 5.0f) * 3.0f);
            } else {
                table.setColumnWidth(i, (((page.getWidth() - (2.0f * PDF_DOCUMENT_PADDING_SPACE)) / 2.0f) / 5.0f) * 2.0f);
            }
        }

        //set table location and draw
        table.setPosition(PDF_DOCUMENT_PADDING_SPACE, startOnY);
        table.setNoCellBorders();
        table.setBottomMargin(-1);

        table.drawOn(page);
    }

    /**
     * Builds the result grid transposed: each of the nine measures is a column, and cellList1 to
     * cellList4 are the rows (label, second label line, unit, value). Each list therefore must end
     * up with exactly nine cells.
     */
    private void createMeasurementResultTable(Page page, MeasurementData measurementData) throws Exception {
        //GARDERIX TABLE
        float startOnY;
        // 340 points, or 360 in Russian to clear the extra info row.
        if(context.getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            startOnY = 360.0f;
        } else {
            startOnY = 340.0f;
        }

        Log.v(TAG, "createMeasurementResultTable "+startOnY);


        //set the size for the next printings
        boldFont.setSize(8.0f);
        regularFont.setSize(8.0f);

        //create table
        Table table = new Table();//create new table instance
        List<List<Cell>> tableData = new ArrayList<List<Cell>>();//contain table rows (list of lists)
        List<Cell> cellList1;
        List<Cell> cellList2;//table row (list of cells)
        List<Cell> cellList3;
        List<Cell> cellList4;
        Cell cell;

        //first row
        cellList1 = new ArrayList<Cell>();
        cellList2 = new ArrayList<Cell>();
        cellList3 = new ArrayList<Cell>();
        cellList4 = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.measurement));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText("");
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("s4 ("+context.getResources().getString(R.string.measurement_depression_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        // Reads the first three measurements by index, so fewer than three throws an exception.
        // createPage then abandons the rest of the page, including the photo, chart and map.
        cell.setText(measurementData.getMeasurements().get(0).getmValueInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.measurement));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText("");
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("s5 ("+context.getResources().getString(R.string.measurement_depression_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurements().get(1).getmValueInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.measurement));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText("");
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("s6 ("+context.getResources().getString(R.string.measurement_depression_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurements().get(2).getmValueInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);

        //mean value
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.mean_value));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.mean_value1));
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("("+context.getResources().getString(R.string.measurement_depression_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getAverageDepressionValueInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);


        //evd result
        cell = new Cell(boldFont);
        cell.setText(context.getResources().getString(R.string.evd));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText("");
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(boldFont);
        cell.setText("("+context.getResources().getString(R.string.measurement_result_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(boldFont);
        cell.setText(measurementData.getEvdResultInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);



        //claimed evd
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_claimed_evd));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_claimed_evd1));
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("("+context.getResources().getString(R.string.measurement_result_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getMeasurementProfile().getEvdInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        // The claimed value is always shaded green, whatever its size.
        cell.setBrushColor(context.getResources().getColor(R.color.value_green));// green
        cellList4.add(cell);



        //difference row
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.difference_evd));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.difference_evd1));
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("("+context.getResources().getString(R.string.measurement_result_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(boldFont);
        cell.setText(measurementData.getDifferenzEVDInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        // Green only for a positive difference; zero and negative differences are shaded red.
        if(measurementData.getDifferenzEVD() > 0.0) {
            cell.setBrushColor(context.getResources().getColor(R.color.value_green));
        } else {
            cell.setBrushColor(context.getResources().getColor(R.color.value_red));
        }
        cellList4.add(cell);



        //sv formula
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.measurement_sv_formula));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText("");
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("("+context.getResources().getString(R.string.measurement_sv_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        cell.setText(measurementData.getSVValueInString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);


        //ev2
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_ev2));
        cell.setTextAlignment(Align.CENTER);
        cellList1.add(cell);
        cell = new Cell(regularFont);
        cell.setText(context.getResources().getString(R.string.pref_measurement_profile_ev2_1));
        cell.setTextAlignment(Align.CENTER);
        cellList2.add(cell);
        cell = new Cell(regularFont);
        cell.setText("("+context.getResources().getString(R.string.measurement_result_unit)+")");
        cell.setTextAlignment(Align.CENTER);
        cell.setBorder(Border.TOP, false);
        cellList3.add(cell);
        cell = new Cell(regularFont);
        // Same rule as the difference: green only above zero, otherwise red.
        if(measurementData.getMeasurementProfile().getEv2() > 0.0) {
            cell.setBrushColor(context.getResources().getColor(R.color.value_green));
        } else {
            cell.setBrushColor(context.getResources().getColor(R.color.value_red));
        }
        cell.setText(measurementData.getMeasurementProfile().getEv2InString(context.getResources().getConfiguration().locale));
        cell.setTextAlignment(Align.CENTER);
        cellList4.add(cell);

        tableData.add(cellList1);
        tableData.add(cellList2);
        tableData.add(cellList3);
        tableData.add(cellList4);

        //add data to table
        table.setData(tableData);

        // The fixed widths set further down are applied after this call and replace these
        // automatic widths.
        table.autoAdjustColumnWidths();


        // Removing the lines between rows 0–1 and rows 1–2 makes the label, second label and unit
        // rows read as one header block above the values.
        table.removeLineBetweenRows(0, 1);
        table.removeLineBetweenRows(1, 2);


        //define the width for every colum
        for(int i=0; i < 9; i++) {
            table.setColumnWidth(i, (page.getWidth() - (2.0f * PDF_DOCUMENT_PADDING_SPACE)) / 9.0f);
        }

        //set table location and draw
        table.setPosition(PDF_DOCUMENT_PADDING_SPACE, startOnY);

        table.drawOn(page);
    }

    /**
     * Fits the photo into the right half of the page below the result table. Nothing is drawn when
     * the measurement has no photo name.
     */
    private void drawMeasurementPhoto(Page page, MeasurementData measurementData) throws Exception {
        // Half of the usable width: 277.5 points on A4.
        float cellWidth = (page.getWidth() - (2.0f * PDF_DOCUMENT_PADDING_SPACE)) / 2.0f;

        float startOnY;
        if(context.getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            startOnY = 440.0f;
        } else {
            startOnY = 420.0f;//(below the table)
        }


        Log.v(TAG, "drawMeasurementPhoto "+startOnY);

        // An empty or null name only logs an error. A name whose file does not exist throws
        // FileNotFoundException, which ends the page before the chart and map are drawn.
        if(measurementData.getPhotoName() != null && measurementData.getPhotoName().length() > 0) {
            String filename = GarderixEngine.getMeasurementDataBitmapPath(context, measurementData.getPhotoName());
            Log.v(TAG, "filename: "+filename);

            FileInputStream fileInputStream = new FileInputStream(filename);

            Image image = new Image(pdf, fileInputStream, 1);
            Log.v(TAG, "image size: "+image.getWidth()+"-"+image.getHeight());

            float availableWidth = cellWidth;
            float availableHeight = 190.0f;
            Log.v(TAG, "space for photo: "+availableWidth+"-"+availableHeight);

            // Uses the smaller of the two scales so that the photo fits in 277.5 × 190 with its
            // aspect ratio kept. For example, 1000 × 750 gives scaleH 0.253 < scaleW 0.278, so the
            // photo becomes about 253 × 190.
            float scaleH = availableHeight / image.getHeight();
            float scaleW = availableWidth / image.getWidth();

            //use the smaller scale so the photo fits into the available space
            if(scaleH < scaleW){//min scale
                Log.v(TAG, "portait w < h");
                image.scaleBy(scaleH);
            } else {
                Log.v(TAG, "landscape");
                image.scaleBy(scaleW);
            }
            Log.v(TAG, "image size: "+image.getWidth()+"-"+image.getHeight());

            // x = 307.5 on A4, which is 10 points right of the page centre.
            image.setPosition((page.getWidth() / 2.0) + 10, startOnY);
            image.drawOn(page);
        } else {
            Log.e(TAG, "photoname invalid");
        }
    }

    /**
     * Places the chart in the left half, inset 10 points from the margin and from the top of the
     * block. On A4 that is at (30, 430) with a size of 257.5 × 180 points, or y 450 in Russian.
     */
    private void drawMeasurementGraph(Page page, MeasurementData measurementData) throws Exception {
        float startOnY;
        if(context.getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            startOnY = 440.0f;
        } else {
            startOnY = 420.0f;//(below the table)
        }

        Log.v(TAG, "drawMeasurementGraph "+startOnY);

        float posX = PDF_DOCUMENT_PADDING_SPACE + PDF_GRAPH_PADDING_SPACE;
        float posY = startOnY + PDF_GRAPH_PADDING_SPACE;
        float graphW = ((page.getWidth() - (2.0f * PDF_DOCUMENT_PADDING_SPACE)) / 2.0f) - PDF_DOCUMENT_PADDING_SPACE;
        float graphH = 180;

        drawGraphBackgroundAndCurves(page, measurementData, posX, posY, graphW, graphH);
    }

    /**
     * Draws the axes, one curve per measurement, the grid with value labels, the axis titles and a
     * legend. Page y grows downward, so values are plotted downward from the top axis, and the
     * grid labels show them as negative numbers.
     */
    private void drawGraphBackgroundAndCurves(Page page, MeasurementData measurementData, float x, float y, float width, float height) throws Exception {
        Log.v(TAG, "drawGraphBackground "+x+"-"+y+"("+width+"-"+height+")");

        float labelInset = 10;
        //calculate actual graph height & width
        float gWidth = width - (labelInset + 5.0f);
        float gHeight = height - (labelInset + 5.0f);

        //calculate actual x & y positions
        float x1 = x + (labelInset + 15.0f);
        float y1 = y + gHeight - labelInset;
        float x2 = x1;
        float y2 = y1 - gHeight + labelInset;

        //store each start and end points for all paths in a list
        List<Point> points = new ArrayList<Point>();
        Point start = new Point(x1, y1);
        Point end1 = new Point(x2, y2);
        Point end2 = new Point(x1 + (gWidth - labelInset), y1);
        // The order top → corner → right end draws the left axis and the bottom axis as one
        // L-shaped path.
        points.add(end1);
        points.add(start);
        points.add(end2);

        //path that will be used for drawing horizontal and vertical graph baseaxis line
        page.setPenWidth(1.75f);
        page.drawPath(points, Operation.STROKE);
        page.setPenWidth(1.2f);

        //get lists
        ArrayList<Measurement> measurements = measurementData.getMeasurements();
        int measurementNum = measurements.size();

        //search max value for y-axis
        float max = 0;
        for(int i=0; i < measurementNum; i++) {
            float[] scaledValueList = measurements.get(i).getScaledChartValues();
            for(float item : scaledValueList) {
                if(item > max) {
                    max = item;
                }
            }
        }
        // Rounds max up to the next hundredth: 0.423 gives round(42.8) = 43, which is 0.43, and
        // 0.42 gives round(42.5) = 43 as well.
        max = Math.round(max * 100 + 0.5f) / 100.0f;

        float h_graphBase = start.getY() - end1.getY();
        // Points per value unit: a 155-point axis with max 0.43 gives about 360.
        float y_units = h_graphBase / max;

        float ex_width = end2.getX() - start.getX();

        //draw chart
        float t_width = ex_width - 5.0f - (2.0f * labelInset);
        float t_width_chart = t_width * (2.5f / 3.0f);
        //all measurement lines
        for(int i=0; i < measurementNum; i++) {
            float[] scaledValueList = measurements.get(i).getScaledChartValues();

            int numValues = scaledValueList.length;

            // The samples are spaced evenly, so each step is t_width_chart divided by the sample
            // count; the last sample sits one step before the end of that width.
            float t_dis = t_width_chart / (float)numValues;
            List<Point> curvePoints = new ArrayList<Point>();
            for(int j=0; j < numValues; j++) {
                float xPos = x1 + labelInset + ((float)j * t_dis);
                // A value of 0 lies on the top axis at y2, and a value equal to max lies on the
                // bottom axis.
                float yPos = y2 + (scaledValueList[j] * y_units);
                Point p = new Point(xPos, yPos);
                curvePoints.add(p);
            }

            // Only the first three curves get their own pen colour; any later curve reuses the
            // last colour set. The legend lines below use the same three values in the same order,
            // so the two must be changed together.
            if(i==0) {
                page.setPenColor(7580660);
            } else if(i==1){
                page.setPenColor(16700822);
            } else if(i==2) {
                page.setPenColor(15032372);
            }

            page.drawPath(curvePoints, Operation.STROKE);
        }





        //draw vertical lines
        regularFont.setSize(7.0f);
        page.setPenWidth(.01f);
        page.setPenColor(Color.black);
        page.setBrushColor(Color.silver);

        float labelX = 0.0f;
        float labelY = 0.0f;

        //nbr parts: labels 0, 10, 20
        float parts = 3.0f;
        float distances = t_width / parts;

        for(int i=0; i < parts; i++) {
            points.clear();

            float posX = x1 + labelInset + ((float)i * distances);

            Point p1 = new Point(posX, start.getY());
            Point p2 = new Point(posX, end1.getY());

            points.add(p1);
            points.add(p2);

            page.drawPath(points, Operation.STROKE);

            TextLine text = new TextLine(regularFont);
            NumberFormat nf = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);


            String value = nf.format(i * 10.0f);
            text.setText(value);

            labelX = p1.getX() - (text.getWidth() / 2.0f);
            labelY = p1.getY() + 10.0f;
            text.setPosition(labelX, labelY);
            text.drawOn(page);
        }


        //draw horizontal lines
        float valueStep = max / 7.0f;
        float lineStep = (start.getY() - end1.getY()) / 7.0f;

        for(int i=0; i <= 7; i++) {
            points.clear();

            float posY = start.getY() - ((float)i * lineStep);

            Point p1 = new Point(start.getX(), posY);
            Point p2 = new Point(end2.getX(), posY);

            points.add(p1);
            points.add(p2);

            page.drawPath(points, Operation.STROKE);

            TextLine text = new TextLine(regularFont);
            NumberFormat nf = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            String valueString = nf.format(-max + ((float)i * valueStep));
            text.setText(valueString);

            // Each label is right-aligned 5 points left of the vertical axis, on the line's own y.
            text.setPosition(p1.getX() - 5.0f - text.getWidth(), p1.getY());

            text.drawOn(page);
        }

        //draw axis labels
        TextLine axisLabel = new TextLine(regularFont);
        axisLabel.setText(context.getResources().getString(R.string.chart_axis_y));

        // The y-axis title is rotated 90 degrees and placed at the block's left edge, 70% of the
        // way down the graph height.
        axisLabel.setTextDirection(90);

        axisLabel.setPosition(x, y + (gHeight * 0.7));
        axisLabel.drawOn(page);

        TextLine axisLabelX = new TextLine(regularFont);
        axisLabelX.setText(context.getResources().getString(R.string.chart_axis_x));

        axisLabelX.setPosition(x1 + (gWidth * 0.3), y1 + 18.0f);
        axisLabelX.drawOn(page);




        //legend
        Table legendTableGarderix = new Table();
        List<List<Cell>> tableData = new ArrayList<List<Cell>>();
        List<Cell> cellList;
        Cell cell;

        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setWidth(30.0f);
        cell.setText("S4");
        cell.setBgColor(Color.white);
        cellList.add(cell);
        tableData.add(cellList);

        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setWidth(30.0f);
        cell.setText("S5");
        cell.setBgColor(Color.white);
        cellList.add(cell);
        tableData.add(cellList);

        cellList = new ArrayList<Cell>();
        cell = new Cell(regularFont);
        cell.setWidth(30.0f);
        cell.setText("S6");
        cell.setBgColor(Color.white);
        cellList.add(cell);
        tableData.add(cellList);

        //set table location and draw
        legendTableGarderix.setData(tableData);
        legendTableGarderix.setLocation(labelX + 30, labelY-70);
        legendTableGarderix.setNoCellBorders();
        legendTableGarderix.setBottomMargin(-1);

        legendTableGarderix.drawOn(page);




        // The short coloured lines are 12 points apart, or 15 for ru and pl, so that each sits
        // beside its S4–S6 row.
        float legendLineSpacing = 12;
        //if language equals Polish or Russian increase graph legend line distance
        if(language.equals("ru") || language.equals("pl")) {
            legendLineSpacing = 15;
        }
        page.setPenWidth(1.3f);
        float legend_x = labelX + 45.0f;
        float legend_y = labelY-63.0f;
        for(int k=0; k < 3; k++) {
            points.clear();
            // Each line is 10 points long, starting at labelX + 45, with the first one 63 points
            // above the label row (y 532, then 544 and 556).
            Point pStart = new Point(legend_x, legend_y + ((legendLineSpacing * k)));
            Point pEnd = new Point(legend_x + 10.0f, legend_y + ((legendLineSpacing * k)));

            points.add(pStart);
            points.add(pEnd);

            if(k==0) {
                page.setPenColor(7580660);
            } else if(k==1){
                page.setPenColor(16700822);
            } else if(k==2) {
                page.setPenColor(15032372);
            }

            page.drawPath(points, Operation.STROKE);
        }
    }

    /**
     * Downloads a static satellite map centred on the GPS position and saves it in the measurement
     * data folder as mapimage.png. It draws the map below the chart and puts the EVD result in a
     * white box over it. All failures are caught and printed, leaving the page without the map.
     */
    private void drawGoogleMapImage(Page page, MeasurementData measurementData) {
        float startOnY;
        if(context.getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            startOnY = 640.0f;
        } else {
            startOnY = 620.0f;//(below the table and below graph)
        }

        double lat = measurementData.getGpsLatitude();
        double lon = measurementData.getGpsLongitude();

        // On A4: 595 − 60 = 535 wide and 842 − (620 + 20) = 202 high, or 182 in Russian. The map
        // is requested as 535x202.
        int imageWidthInt = (int)(page.getWidth() - (3.0f * PDF_DOCUMENT_PADDING_SPACE));
        int imageHeightInt = (int)(page.getHeight() - (startOnY + (PDF_DOCUMENT_VERTICAL_SPACE)));

        String latString = String.valueOf(lat);
        String lonString = String.valueOf(lon);
        // Double.toString gives "0.0" only for positive zero, so the map is left out only when
        // both coordinates are exactly 0.
        if((latString.isEmpty() || latString.equals("0.0")) && (lonString.isEmpty() || lonString.equals("0.0"))) {
            Log.v(TAG, "Location data does not exists");
        } else {

            int zoom = 19;
            // The base address comes from the pref_map_service_url preference, with a fallback.
            // Zoom 19, the satellite type, the PNG format and one red marker at the position are
            // fixed.
            String url = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_map_service_url", "https://maps.googleapis.com/maps/api/staticmap") + "?center=" + String.valueOf(lat) + "," + String.valueOf(lon) +
                    "&key=YOUR_API_KEY&v=3" + "&zoom=" + zoom + "&size=" + String.valueOf(imageWidthInt) + "x" + String.valueOf(imageHeightInt) + "&maptype=satellite&format=png";
            String markerUrl = url + "&markers=color:red|" + String.valueOf(lat) + "," + String.valueOf(lon);//append marker parameters

            try {
                //file creation
                String filename = GarderixEngine.getMeasurementDataBitmapPath(context, "mapimage.png");

                OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(filename));
                InputStream inputStream = new URL(markerUrl).openStream();
                byte[] buffer = new byte[1024];
                int index;
                // Copies the response body to the file in chunks of up to 1 KB, then reads it back
                // as the image.
                while((index = inputStream.read(buffer)) !=-1){
                    fileOutputStream.write(buffer, 0, index);
                }
                inputStream.close();
                fileOutputStream.close();


                FileInputStream fileInputStream = new FileInputStream(filename);

                Image image = new Image(pdf, fileInputStream, 1);
                Log.v(TAG, "image size: "+image.getWidth()+"-"+image.getHeight());
                // Drawn without scaling at x = 30 (margin plus graph inset) and y = startOnY.
                image.setPosition((double) (PDF_DOCUMENT_PADDING_SPACE + PDF_GRAPH_PADDING_SPACE), startOnY);
                image.drawOn(page);


                //EVD table on the map
                Table table2 = new Table();//create new table instance
                List<List<Cell>> tableData2 = new ArrayList<List<Cell>>();
                List<Cell> cellList;
                Cell cell;

                //first row
                cellList = new ArrayList<Cell>();
                cell = new Cell(boldFont);
                // Label text: the EVD label, "=", the result, the unit and the date in
                // parentheses.
                String text = context.getResources().getString(R.string.evd)
                        +"="
                        +measurementData.getEvdResultInString(context.getResources().getConfiguration().locale)
                        +context.getResources().getString(R.string.measurement_result_unit)
                        +" ("
                        + measurementData.getDateInString(null) + ")";

                TextLine textLine;
                textLine = new TextLine(regularFont);
                textLine.setText(text);

                cell.setText(text);
                // The box width is measured with regularFont at the 7 points the chart step left
                // behind, while the cell itself uses boldFont at 8 points. The extra 20 points, or
                // 45 for ru and pl, pad the box around the text.
                float cellWidth = textLine.getWidth() + 20.0f;
                if(language.equals("ru") || language.equals("pl")) {
                    cellWidth = textLine.getWidth() + 45.0f;
                }
                cell.setWidth(cellWidth);
                cell.setTextAlignment(Align.CENTER);
                cellList.add(cell);
                tableData2.add(cellList);
                cell.setBgColor(Color.white);

                table2.setData(tableData2);
                // Placed 10 points right of the page centre, near the map's vertical middle: y =
                // 620 + 101 − 10 = 711 on A4.
                table2.setLocation((page.getWidth() / 2.0f) + 10, startOnY + (imageHeightInt * 0.5f) - 10);
                table2.setBottomMargin(-1);

                table2.drawOn(page);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Russian and Polish embed DejaVu Serif from the app assets, converted by toFontStream; other
     * languages use the core Helvetica font. The size set here is replaced by each drawing step.
     */
    private void createRegularFont() {
        try {
            if(context.getResources().getConfiguration().locale.getLanguage().equals("ru") || context.getResources().getConfiguration().locale.getLanguage().equals("pl")) {
                BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open("fonts/DejaVuSerif.ttf"));
                regularFont = new Font(pdf, toFontStream(inputStream), Font.STREAM);
                regularFont.setSize(12.0f);
            } else {
                regularFont = new Font(pdf, CoreFont.HELVETICA);
                regularFont.setSize(12.0f);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to core Helvetica at 14 points when the font could not be assigned above.
        if(regularFont == null) {
            try {
                regularFont = new Font(pdf, CoreFont.HELVETICA);
            } catch (Exception e) {
                e.printStackTrace();
            }
            regularFont.setSize(14.0f);
        }
    }

    /**
     * Reads a TrueType font with FontBox and writes it as the font stream that PDFjet's
     * Font(pdf, stream, Font.STREAM) reads: name, metrics, advance width per glyph, width and
     * glyph id per UTF-16 character, then the sizes and the deflated font file.
     */
    private static InputStream toFontStream(InputStream ttfStream) throws Exception {
        // The whole TrueType file is buffered because it is used twice: parsed for metrics and
        // later deflated as the embedded font file.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at end of stream (-1) and also on a read that returns 0.
        for (int n; (n = ttfStream.read(buffer)) > 0; ) {
            file.write(buffer, 0, n);
        }
        ttfStream.close();
        TrueTypeFont ttf = new TTFParser().parse(new ByteArrayInputStream(file.toByteArray()));
        HeaderTable head = ttf.getHeader();
        CmapLookup cmap = ttf.getUnicodeCmapLookup();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        // The name has a one-byte length prefix, and writeBytes keeps only the low byte of each
        // char.
        out.writeByte(ttf.getName().length());
        out.writeBytes(ttf.getName());
        // twelve metrics, then the count of the advance widths that follow
        int[] metrics = {head.getUnitsPerEm(), head.getXMin(), head.getYMin(), head.getXMax(), head.getYMax(),
                ttf.getHorizontalHeader().getAscender(), ttf.getHorizontalHeader().getDescender(),
                ttf.getOS2Windows().getFirstCharIndex(), ttf.getOS2Windows().getLastCharIndex(),
                ttf.getOS2Windows().getCapHeight(), ttf.getPostScript().getUnderlinePosition(),
                ttf.getPostScript().getUnderlineThickness(), ttf.getNumberOfGlyphs()};
        for (int metric : metrics) {
            out.writeInt(metric);
        }
        // One advance width per glyph id, each written as a short.
        for (int gid = 0; gid < ttf.getNumberOfGlyphs(); gid++) {
            out.writeShort(ttf.getAdvanceWidth(gid));
        }
        // 65536 entries follow, one per UTF-16 code unit from 0 to 0xFFFF. Characters the cmap
        // does not map get glyph id 0 and therefore glyph 0's width. Each table adds 128 KB to the
        // stream.
        out.writeInt(0x10000);
        for (int c = 0; c <= 0xFFFF; c++) {
            out.writeShort(ttf.getAdvanceWidth(cmap.getGlyphId(c)));
        }
        out.writeInt(0x10000);
        // The glyph id for each UTF-16 code unit, in the same order and count as the widths above.
        for (int c = 0; c <= 0xFFFF; c++) {
            out.writeShort(cmap.getGlyphId(c));
        }
        // The complete font file is deflated and written after its raw length and its deflated
        // length.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(deflated);
        file.writeTo(deflater);
        deflater.close();
        out.writeInt(file.size());
        out.writeInt(deflated.size());
        deflated.writeTo(out);
        // Returns the result as an in-memory stream for the Font constructor to read.
        return new ByteArrayInputStream(stream.toByteArray());
    }

    /**
     * Makes the same choice as createRegularFont, using bold DejaVu Serif or core Helvetica Bold.
     * The fallback size is 24 points.
     */
    private void createBoldFont() {
        try {
            if(context.getResources().getConfiguration().locale.getLanguage().equals("ru") || context.getResources().getConfiguration().locale.getLanguage().equals("pl")) {

                BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open("fonts/DejaVuSerif-Bold.ttf"));
                boldFont = new Font(pdf, toFontStream(inputStream), Font.STREAM);
                boldFont.setSize(20.0f);
            } else {
                boldFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
                boldFont.setSize(20.0f);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(boldFont == null) {
            try {
                boldFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
            } catch (Exception e) {
                e.printStackTrace();
            }
            boldFont.setSize(24.0f);

        }
    }

}
