/*
 * Abstract base for widgets holding an ordered list of choice texts, each with an optional name,
 * plus a selected index `current`. `choices` and `names` are parallel arrays: `names` may be
 * shorter than `choices` or hold nulls, and a choice without a name uses its own text as its
 * value. Lookups match names before texts, and `getStringValue` returns the name when there is
 * one. Properties save the list as one comma-separated string of "text" or "text/name" items;
 * `setChoices(String)` parses that form and `getChoicesString` rebuilds it. Every insert, remove
 * and replace of the list goes through `setValue(int)`, which keeps `current` either -1 or a valid
 * index.
 */
package marimba.gui;

import java.util.StringTokenizer;
import java.util.Vector;

import marimba.persist.PropertyList;

//|---------------------------------------------------------------------|
//| ChoiceWidget                                                        |
//|---------------------------------------------------------------------|

public abstract class
 ChoiceWidget
    extends Widget
{


    //-----------------------------------------------------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------------------------------------------------
    
    protected static final String []
                        NOCHOICE = new String[0];
    
    /**
     * `names[i]` is the name of `choices[i]`; a missing or null entry means that choice has no
     * name.
     */
    protected String [] choices=NOCHOICE,
                        names=NOCHOICE;
    /**
     * -1 means nothing is selected; otherwise it indexes `choices`.
     */
    public int          current=-1;


    //-----------------------------------------------------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------------------------------------------------
    
    public
    ChoiceWidget()
    {
        // Default values
        choices = new String[3];
        
        // Sample entries for a newly created widget; no names are set and nothing is selected.
        choices[0] = "one";
        choices[1] = "two";
        choices[2] = "three";
    }

    public
    ChoiceWidget(
        int         count,
        String []   choices)
    {
        // Copies the first `count` entries. A `count` larger than the given array throws
        // IndexOutOfBoundsException from `arraycopy`.
        this.choices = new String[count];
        
        System.arraycopy(choices, 0, this.choices, 0, count);
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Properties
    //-----------------------------------------------------------------------------------------------------------------
    
    public void
    getProperties(
        PropertyList    list)
    {
        super.getProperties(list);

        // Saved here because this class does not rely on the superclass for it.
        list.setBoolean("disabled", super.disabled, false);
        
        list.setString("choices", getChoicesString(), "");
        // Saved as the selected name or text, or null when nothing is selected.
        list.setString("value", getStringValue(), null);
    }
    
    /**
     * Choices are saved as one string property, so no per-child properties are written.
     */
    public void
    getChildProperties(
        PropertyList    list)
    {
    }

    public void
    setProperties(
        PropertyList    list)
    {
        super.setProperties(list);
        
        super.disabled = list.getBoolean("disabled", false);
        
        // The list must be loaded before the value, because the value is resolved by looking it up
        // in the list.
        setChoices(list.getString("choices", ""));
        setValue(list.getString("value", null));
    }
    
    public boolean
    hasChoice(
        String  name)
    {
        // True when the string matches any name or any choice text.
        if (getValueIndex(name) < 0) {
            return(false);
        }
        
        return(true);
    }

    public int
    getChoiceCount()
    {
        return(choices.length);
    }
    
    public int
    getValueIndex(
        String  name)
    {
        if (name != null) {
            // Names are searched first, so a name wins over another entry's text. With choices
            // {"red","blue"} and names {"blue"}, "blue" returns 0.
            for (int ii=0; ii < names.length; ii++) {
                if (name.equals(names[ii])) {
                    return(ii);
                }
            }
                
            for (int ii=0; ii < choices.length; ii++) {
                if (name.equals(choices[ii])) {
                    return(ii);
                }
            }
            
            return(-1);
        }
            
        // A null name never matches.
        return(-1);
    }

    public int
    getIntegerValue()
    {
        return(current);
    }
    
    public String
    getStringValue()
    {
        if (current < 0) {
            return(null);
        }
        
        // The index is checked against `names` because `names` can be shorter than `choices`.
        if (current < names.length && names[current] != null) {
            return(names[current]);
        }
        
        return(choices[current]);
    }
    
    public Object
    getValue()
    {
        return(getStringValue());
    }
    
    public void
    setValue(
        Object  value)
    {
        // Strings are looked up as a name or text, and Numbers are used as an index, truncated by
        // `intValue`. Null becomes "", which selects an empty choice if one exists and otherwise
        // clears. Other types are ignored.
        if (value instanceof String) {
            setValue((String)value);
        }
        else if (value instanceof Number) {
            setValue(((Number)value).intValue());
        }
        else if (value == null) {
            setValue("");
        }
    }
    
    public void
    setValue(
        String      value)
    {
        // A string that matches nothing gives -1, which clears the selection.
        setValue(getValueIndex(value));
    }
    
    public void
    setValue(
        int         index)
    {
        // Clamps the index. Negatives become -1 and indexes past the end become the last index;
        // with 3 choices, 7 becomes 2. With no choices, `choices.length-1` is -1, so nothing is
        // selected.
        if (index < 0) {
            index = -1;
        }
        else if (index >= choices.length) {
            index = choices.length-1;
        }
    
        // Only the field changes; there is no repaint or event here.
        if (current != index) {
            this.current = index;
        }
    }
    
    public String
    getText()
    {
        String  value=getStringValue();
        
        if (value == null) {
            return("");
        }
        
        // The displayed text is the selected name or text passed through `getKey`.
        return(getKey(value));
    }
    
    public void
    setText(
        String      text)
    {
        // Text is resolved the same way as a string value, by name first, then by choice text.
        setValue(text);
    }

    public String []
    getChoices()
    {
        // Returns the array itself, so writing into it changes the widget's choices.
        return(choices);
    }

    public String
    getChoice(
        int         index)
    {
        // An index past the end returns null.
        if (index < choices.length) {
            return(choices[index]);
        }
        
        return(null);
    }
    
    public String []
    getNames()
    {
        return(names);
    }

    public String
    getName(
        int         index)
    {
        // Past the end of `names` gives null, the same result as an unnamed entry.
        if (index < names.length) {
            return(names[index]);
        }
        
        return(null);
    }
    
    public void
    addChoice(
        String      choice)
    {
        // Appends at the end, so a "text/name" form is split there as well.
        insertChoiceAt(choice, getChoices().length);
    }

    public void
    insertChoiceAt(
        String      name,
        int         index)
    {
        // A null choice is stored as empty text.
        if (name == null) {
            name = "";
        }
        
        String [] choices=getChoices();
    
        // An index outside 0..length is ignored with no change.
        if (index >= 0 && index <= choices.length) {
            // Splits at the last slash. "Red/r" becomes choice "Red" with name "r", and "a/b/c"
            // becomes choice "a/b" with name "c".
            int     ii=name.lastIndexOf('/');
            
            if (ii >= 0) {
                // Grows `names` far enough to reach `index`, then shifts later names up one slot.
                // The slot dropped off the end is always the null left after the copy. With no
                // names and an insert at 2, the array has length 3 and only slot 2 is set.
                String [] newNames = new String[Math.max(names.length+1, index+1)];
                
                System.arraycopy(names, 0, newNames, 0, names.length);
                
                System.arraycopy(newNames, index, newNames, index + 1, newNames.length - index - 1);
                
                newNames[index] = name.substring(ii+1);
                
                names = newNames;
                
                name = name.substring(0, ii);
            }
            else if (index < names.length) {
                // An unnamed entry moves the later names along with their choices.
                String [] newNames = new String[names.length+1];
                
                System.arraycopy(names, 0, newNames, 0, index);
                
                System.arraycopy(names, index, newNames, index + 1, names.length - index);
                
                names = newNames;
            }
            
            // Builds the new list with the new entry at `index` and the rest moved up one place.
            String [] newChoices = new String[this.choices.length+1];
            
            System.arraycopy(choices, 0, newChoices, 0, index);
            
            newChoices[index] = name;
            
            System.arraycopy(choices, index, newChoices, index + 1, choices.length - index);
            
            this.choices = newChoices;
            
            // Moves the selection with its entry. If `current` is 1 and an entry is inserted at 0
            // or 1, `current` becomes 2.
            if (current >= index) {
                setValue(current + 1);
            }
        }
    }

    public void
    removeChoice(
        String      name)
    {
        // A name that matches nothing gives -1, so nothing is removed.
        removeChoiceAt(getValueIndex(name));
    }

    public void
    removeChoiceAt(
        int         index)
    {
        String [] choices=getChoices();
    
        // Copy the names to a new array.
        
        if (index >= 0 && index < choices.length) {
            // `names` is shortened only when it reaches the removed index; a shorter `names` holds
            // nothing to remove.
            if (index < this.names.length) {
                String []   nms=getNames();
                String []   newNames = new String[this.names.length-1];
                
                System.arraycopy(nms, 0, newNames, 0, index);
                
                System.arraycopy(nms, index + 1, newNames, index, nms.length - index - 1);
                
                this.names = newNames;
            }
            
            // Copy the choices to a new list.
            
            String []   newChoices = new String[this.choices.length-1];
        
            System.arraycopy(choices, 0, newChoices, 0, index);
            
            System.arraycopy(choices, index + 1, newChoices, index, choices.length - index - 1);
            
            this.choices = newChoices;
            
            // Removing the selected entry clears the selection. Removing an earlier entry moves
            // `current` down so it stays on the same item.
            if (index == current) {
                // Select no current choice.
                setValue(-1);
            }
            else if (index < current) {
                setValue(current - 1);
            }
        }
    }

    public void
    clear()
    {
        setChoices("");
        // `setChoices` only clamps current, so it is reset here.
        setValue(-1);
    }
    
    public String
    getChoicesString()
    {
        // Inverse of `setChoices(String)`. Choices {"Red","Green"} with names {"r"} give
        // "Red/r,Green".
        StringBuffer    ans=new StringBuffer();
        
        for (int ii=0; ii < choices.length; ii++) {
            if (ii > 0) {
                ans.append(',');
            }
            
            ans.append(choices[ii]);
            
            if (ii < names.length && names[ii] != null) {
                ans.append('/');
                ans.append(names[ii]);
            }
        }
    
        return(ans.toString());
    }
    
    public void
    setChoices(
        String      choices)
    {
        Vector          chs,
                        nms;
        
        if (choices == null) {
            setChoices(NOCHOICE, NOCHOICE);
            return;
        }
        
        chs = new Vector();
        nms = new Vector();
        
        // StringTokenizer skips empty tokens, so "a,,b" yields two choices and "" yields none.
        for (StringTokenizer items=new StringTokenizer(choices, ","); items.hasMoreTokens();) {
            String  item=items.nextToken();
            int     ii=item.lastIndexOf('/');
            
            if (ii < 0) {
                chs.addElement(item);
            }
            else {
                chs.addElement(item.substring(0, ii));
            
                // Pads `nms` with nulls up to the current choice count so the name lands at its
                // choice's index. "a,b/x" gives choices [a,b] and names [null,x]; trailing unnamed
                // items leave `nms` shorter.
                nms.setSize(chs.size());
                nms.setElementAt(item.substring(ii+1), chs.size()-1);
            }
        }
        
        if (chs.size() > 0) {
            String []   cs=new String[chs.size()],
                        ns=new String[nms.size()];
        
            chs.copyInto(cs);
            nms.copyInto(ns);
            
            setChoices(cs, ns);
        }
        else {
            // An input without any items clears both arrays.
            setChoices(NOCHOICE, NOCHOICE);
        }
    }

    public void
    setChoices(
        Vector      choices)
    {
        if (choices != null && choices.size() > 0) {
            String []   chs = new String[choices.size()];
            
            // `copyInto` a String array throws ArrayStoreException if the Vector holds a
            // non-String.
            choices.copyInto(chs);
            
            setChoices(chs, NOCHOICE);
        }
        else {
            setChoices(NOCHOICE, NOCHOICE);
        }
    }
    
    public void
    setChoices(
        String []   choices)
    {
        if (choices != null) {
            setChoices(choices, NOCHOICE);
        }
        else {
            setChoices(NOCHOICE, NOCHOICE);
        }
    }
    
    public void
    setChoices(
        String []   choices,
        String []   names)
    {
        if (choices == null) {
            choices = NOCHOICE;
        }
        
        if (names == null) {
            names = NOCHOICE;
        }
        
        // The given arrays are kept as they are, not copied.
        this.choices = choices;
        this.names = names;
        // A selection past the end of the new list moves to its last entry.
        setValue(current);
    }
    

    //-----------------------------------------------------------------------------------------------------------------
    // Debug
    //-----------------------------------------------------------------------------------------------------------------
    
    public void
    paramString(
        StringBuffer    buf)
    {
        super.paramString(buf);
        
        buf.append(",current=");
        // Shows both the raw index and the resolved string value.
        buf.append(current);
        buf.append(",value=");
        buf.append(getStringValue());
    }

    
	/**
     * Same as clear().
     */
    public void
    removeAllChoices()
    {
        // Delegates to `clear`, which also resets the selection.
        clear();
    }
    
}
