package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * List screen shared by the configuration screens. A header, group or label is an ordinary element
 * of the list where it is added, so callers count it as an item. The list's type is fixed when it
 * is built; the setters that name a type change nothing else.
 */
public class BaseScreen extends List
{
  public BaseScreen(String title)
  {
    this(title, List.IMPLICIT);
  }

  public BaseScreen(String title, int type)
  {
    super(title, type);
  }

  public int itemCount()
  {
    return size();
  }

  public int getItemCount()
  {
    return size();
  }

  public String getItemText(int index)
  {
    return getString(index);
  }

  public int selectedIndex()
  {
    return getSelectedIndex();
  }

  public int addItem(String text, Image image)
  {
    return append(text, image);
  }

  public int addOption(String text, Image image)
  {
    return append(text, image);
  }

  public int appendItem(String text, Image image)
  {
    return append(text, image);
  }

  public int addHeader(String text)
  {
    return append(text, null);
  }

  public int setHeader(String text)
  {
    return append(text, null);
  }

  public int addGroup(String text, Image image)
  {
    return append(text, image);
  }

  public int appendLabel(String text, Image image)
  {
    return append(text, image);
  }

  public void clearItems()
  {
    deleteAll();
  }

  public void clearChoices()
  {
    deleteAll();
  }

  public int getChecked(boolean[] flags)
  {
    return getSelectedFlags(flags);
  }

  public int fillSelection(boolean[] flags)
  {
    return getSelectedFlags(flags);
  }

  public void setChecked(int index, boolean checked)
  {
    setSelectedIndex(index, checked);
  }

  public void setSelected(int index, boolean selected)
  {
    setSelectedIndex(index, selected);
  }

  public void setSelectable(boolean selectable)
  {
  }

  public void setChoiceMode(int type, boolean on)
  {
  }

  public void setExclusive(boolean exclusive)
  {
  }

  public void setSelectType(int type)
  {
  }
}
