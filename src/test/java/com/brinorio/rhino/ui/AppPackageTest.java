/*
 * Writes a zip package into a temporary folder, preloads it with ZipApplication and checks the
 * parsed views. V3_MAIN and OLD_MAIN declare the same variables and items in API 3.0 tags and in
 * older tags, so both must describe to the same ITEMS string. A broken package must report each
 * error with its file and line while still loading the valid parts.
 */
package com.brinorio.rhino.ui;

import static org.junit.Assert.assertEquals;

import com.brinorio.CodeError;
import com.brinorio.rhino.ZipApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZipApplication.preload of a package with application.xml, schema.xml, a main view holding every
 * item kind the parser knows and a second view in a folder; once per dialect, then with errors.
 */
public class AppPackageTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by every package at forms/detail.view.xml. Its links resolve against that folder:
   * "edit" becomes forms/edit, and the leading slash in "/main" gives the root path main.
   */
  private static final String DETAIL = "<view title='D'><param name='p' type='person'/>"
      + "<link name='edit' path='edit'/><link name='back' path='/main' type='dismiss'/>"
      + "<info label='N' bind='p.name'/></view>";
  /**
   * Included in both main views. From the root folder, "forms/detail" resolves to itself.
   */
  private static final String LINK = "<link name='next' path='forms/detail'><arg bind='p'/></link>";
  /**
   * Groups whose tags are the same in both dialects.
   */
  private static final String GROUPS = "<sidebar><item state='active'>X</item></sidebar>"
      + "<columns><column><info>x</info></column></columns><menu><button label='M'/></menu>";

  private static final String V3_MAIN = "<view title='Main {p.name}'>"
      + "<var name='p' type='person'/><var name='people' type='query:person'/><var name='s' type='text'/>"
      + "<var name='d' type='date'/><var name='dt' type='datetime'/>"
      + "<var name='c' type='single-choice-integer'><option>A</option><option>B</option></var>"
      + "<var name='m' type='multiple-choice-integer'><option>A</option></var>"
      + "<var name='ph' type='photo'/><var name='sig' type='signature'/><var name='loc' type='location'/>" + LINK
      + "<text-input label='S' bind='s'/><info label='I' bind='p.name'/><heading>H</heading>"
      + "<button label='B' link='next'/><object-list query='people' bind='p'/>"
      + "<object-dropdown query='people' bind='p'/>"
      + "<object-table query='people'><column heading='N'>{name}</column></object-table>"
      + "<date-input bind='d'/><datetime-input bind='dt'/><single-choice-dropdown bind='c' options='1'/>"
      + "<single-choice-radio bind='c'/><multiple-choice-checklist bind='m'/><scan-barcode bind='s'/>"
      + "<capture-signature bind='sig'/><capture-photo bind='ph'/><display-photo bind='ph'/>"
      + "<html src='a.html'/><capture-coordinates bind='loc'/>" + GROUPS
      + "<info-table><row label='r'>v</row></info-table><display-image src='i.png'/></view>";

  /**
   * Pairs one to one with V3_MAIN. For example, textinput maps to text-input, list type='static'
   * to object-list, selectbox type='radio' to single-choice-radio, gps to capture-coordinates and
   * table to info-table.
   */
  private static final String OLD_MAIN = "<view title='Main {p.name}'>"
      + "<var name='p' type='person'/><var name='people' type='person' array='true'/><var name='s' type='string'/>"
      + "<var name='d' type='date'/><var name='dt' type='datetime'/>"
      + "<var name='c' type='enum'><option>A</option><option>B</option></var>"
      + "<var name='m' type='enum_set'><option>A</option></var><var name='ph' type='attachment' media='image/jpeg'/>"
      + "<var name='sig' type='attachment' media='image/svg+xml'/><var name='loc' type='location'/>" + LINK
      + "<textinput label='S' bind='s'/><info label='I' bind='p.name'/><heading>H</heading>"
      + "<button label='B' link='next'/><list collection='people' bind='p' type='static'/>"
      + "<list collection='people' bind='p'/>"
      + "<object-table collection='people'><column heading='N'>{name}</column></object-table>"
      + "<date bind='d'/><datetime bind='dt'/><selectbox bind='c' options='1'/>"
      + "<selectbox bind='c' type='radio'/><checklist bind='m'/><barcode bind='s'/>"
      + "<signature bind='sig'/><picture bind='ph'/><viewpicture bind='ph'/>"
      + "<html src='a.html'/><gps bind='loc'/>" + GROUPS
      + "<table><info label='r'>v</info></table><display-image src='i.png'/></view>";

  /**
   * Var and link declarations produce no content items. options='1' leaves the dropdown with only
   * option 1, while the radio keeps both options keyed by their order.
   */
  private static final String ITEMS = "[TextInputItem, InfoItem, HeadingItem, ButtonItem, ListItem2, ListItem1, "
      + "ListItem3, DateItem, DateTimeItem, SingleChoiceDropdownItem{1=B}, SingleChoiceRadioItem{0=A, 1=B}, "
      + "ChecklistItem, BarcodeItem, SignatureItem, PictureItem, ViewPictureItem, HtmlItem, GpsItem, "
      + "Sidebar, ColumnGroup[Column[InfoItem]], MenuItem[ButtonItem], TableItem[InfoItem], DisplayImageItem]";

  /**
   * The entries array alternates name and content, so its length must stay even. api is spliced
   * into application.xml as raw XML, and an empty string selects the older dialect.
   */
  private ZipApplication load(String api, String schema, String main) throws Exception {
    File file = tmp.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      String[] entries = {"application.xml", "<application><name>t</name><label>T</label>" + api + "</application>",
          "schema.xml", schema, "main.view.xml", main, "main.js", "var x = 1;", "forms/detail.view.xml", DETAIL};
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    ZipApplication app = new ZipApplication(file);
    app.preload();
    return app;
  }

  /**
   * Builds each item's simple class name, adding the list type, the option map or the described
   * children for groups, menus and tables, recursively.
   */
  private static String describe(List<? extends ViewItem> items) {
    List<String> result = new ArrayList<>();
    for (ViewItem item : items) {
      String text = item.getClass().getSimpleName();
      if (item instanceof ListItem) text += ((ListItem) item).getListType();
      if (item instanceof SingleChoiceItem) text += ((SingleChoiceItem) item).getOptions();
      if (item instanceof ItemGroup) text += describe(((ItemGroup) item).getChildren());
      if (item instanceof MenuItem) text += describe(((MenuItem) item).getButtons());
      if (item instanceof TableItem) text += describe(((TableItem) item).getRows());
      result.add(text);
    }
    return result.toString();
  }

  /**
   * Both dialects must load with no errors and give the same items, link paths, scripts and
   * parameters.
   */
  private static void assertLoaded(ZipApplication app) throws Exception {
    assertEquals("[]", app.getAllErrors().toString());
    View main = app.getMainView();
    assertEquals(ITEMS, describe(main.getContent().getChildren()));
    assertEquals("forms/detail", main.getLink("next").getAbsolutePath());
    assertEquals(Arrays.asList("main.js"), new ArrayList<>(main.getScripts().keySet()));
    View detail = app.getView("forms/detail");
    assertEquals(Arrays.asList("p"), detail.getParameters());
    assertEquals("forms/edit", detail.getLink("edit").getAbsolutePath());
    assertEquals("main", detail.getLink("back").getAbsolutePath());
  }

  @Test
  public void preloadsBothDialects() throws Exception {
    assertLoaded(load("<api>3.0</api>", "<data-model><object name='person' label='Person'>"
        + "<field name='name' label='Name' type='text'/></object></data-model>", V3_MAIN));
    assertLoaded(load("", "<schema><object name='person' label='Person'>"
        + "<attribute name='name' label='Name' type='string'/></object></schema>", OLD_MAIN));
  }

  @Test
  public void collectsErrorsAndLoadsTheRest() throws Exception {
    ZipApplication app = load("<api>3.0</api>", "<schema/>", "<view>\n<var name='s' type='text'/>"
        + "\n<var name='x' type='nosuch'/>\n<var name='c' type='single-choice-integer'><option value='x'>X</option></var>"
        + "<text-input bind='s'/><button label='B'/></view>");
    List<String> messages = new ArrayList<>();
    for (CodeError error : app.getAllErrors()) messages.add(error.getMessage());
    // Sorted because the order in which errors are collected is not what the test checks.
    Collections.sort(messages);
    assertEquals(Arrays.asList("<data-model> root tag expected",
        "forms/detail.view.xml line 1: `person` is not defined", "main.view.xml line 3: `nosuch` is not defined",
        "main.view.xml line 4: Invalid option value: x"), messages);
    // The lines with errors are skipped, but the text input and button after them still load.
    assertEquals("[TextInputItem, ButtonItem]", describe(app.getMainView().getContent().getChildren()));
    // Before preload nothing is loaded, so nothing is reported
    assertEquals("[]", new ZipApplication(new File(app.getZipFile().getName())).getAllErrors().toString());
  }
}
