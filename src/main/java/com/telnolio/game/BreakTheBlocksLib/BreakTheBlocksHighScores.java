/*
 * Keeps high scores in memory as a map from score to a comma-joined list of names, and mirrors it
 * to a private app file with one "name,score" line per name. The constructor loads the file
 * through doInit, which passes each line to addHighScore. addHighScore merges names that share a
 * score and rewrites the whole file through saveFile. getStringVectorFromCsvString splits the
 * joined names apart again, so a comma inside a name would turn it into two entries.
 */
package com.telnolio.game.BreakTheBlocksLib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class BreakTheBlocksHighScores
{
  private static final String HIGH_SCORE_FILE_NAME = "BreakTheBlocksScores.txt";

  private boolean m_bInitialized;
  private Context m_context;
  /**
   * Keyed by score, so iteration runs from lowest to highest; each value holds every name with
   * that score, in the order they were added.
   */
  private TreeMap<Integer,String> m_treeMap;

  /**
   * Splits on every comma and keeps empty pieces: "a,,b" gives ["a","","b"], "a," gives ["a",""],
   * and an empty string gives an empty vector because the loop never starts.
   */
  public static Vector<String> getStringVectorFromCsvString(String csvString)
  {
    Vector<String> retVal = new Vector<String>();

    int pos = 0;
    boolean bCont = (csvString.length()>0);
    while(bCont)
    {
      int newPos = csvString.indexOf(",", pos);
      String newString;
      if (newPos==-1)
      {
        newString = csvString.substring(pos);
        bCont = false;
      }
      else
      {
        newString = csvString.substring(pos, newPos);
        pos = newPos+1;
      }

      retVal.add(newString);
    }

    return(retVal);
  }

  public BreakTheBlocksHighScores(Context context)
  {
    m_context = context;
    m_treeMap = new TreeMap<Integer,String>();
    m_bInitialized = false;

    doInit();
  }

  @Override
  protected void finalize() throws Throwable
  {
    saveFile();
    super.finalize();
  }

  public void doInit()
  {
    if(!m_bInitialized)
    {
      FileInputStream fis = null;
      try
      {
        fis = m_context.openFileInput(HIGH_SCORE_FILE_NAME);
        InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
        BufferedReader br = new BufferedReader(isr);
        String newLine;
        boolean bCont = true;
        while (bCont)
        {
          newLine = br.readLine();
          if (newLine==null)
          {
            break;
          }
          // The name is everything before the first comma and the score everything after, so
          // "Ann,1200" adds 1200 for Ann; a line with no comma or a non-numeric score throws,
          // which stops loading at that line but keeps the scores already read.
          String newName = newLine.substring(0, newLine.indexOf(','));
          String newScore = newLine.substring(newLine.indexOf(',')+1);
          // saveFile returns at once here because m_bInitialized is still false, so loading does
          // not rewrite the file it is reading.
          addHighScore(new Integer(newScore), newName);
        }

        br.close();
        isr.close();
        fis.close();
      }
      catch (Exception e)
      {
        Log.w(getClass().toString(), e.toString());
        // A line that fails to parse skips the closes above, so the file is closed here.
        try
        {
          if (fis != null) fis.close();
        }
        catch (Exception closeException)
        {
        }
      }

      // Set even when the file is missing or unreadable, so the next add starts saving over
      // whatever is on disk.
      m_bInitialized = true;
    }
  }

  public void saveFile()
  {
    // An empty table never overwrites the file.
    if (!m_bInitialized || m_treeMap.isEmpty())
    {
      return;
    }

    try
    {
      FileOutputStream fos = m_context.openFileOutput(HIGH_SCORE_FILE_NAME, Context.MODE_PRIVATE);
      OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(osw, 8*1024);

      // Writes in ascending score order in the same "name,score" form that doInit reads back.
      Iterator<Integer> it = m_treeMap.keySet().iterator();
      while (it.hasNext())
      {
        Integer scoreObj = it.next();
        String csvNames = m_treeMap.get(scoreObj);
        Vector<String> nameVec = getStringVectorFromCsvString(csvNames);
        for (int i = 0; i < nameVec.size(); i++)
        {
          String newStr = nameVec.get(i);
          newStr += ",";
          newStr += scoreObj.toString();
          newStr += "\n";
          bw.write(newStr);
        }
      }

      bw.flush();
      bw.close();
      osw.flush();
      osw.close();
      fos.flush();
      fos.close();
    }
    catch (Exception e)
    {
      Log.w(getClass().toString(), e.toString());
    }

  }

  public Vector<String> getHighScoreList()
  {
    if (m_bInitialized)
    {
      doInit();
    }

    Vector<String> retVec = new Vector<String>();

    // Each entry goes to the front, so the list ends highest first and, within one score, in
    // reverse order of adding: {100:"A,B", 200:"C"} gives "200 - C", "100 - B", "100 - A".
    Iterator<Integer> it = m_treeMap.keySet().iterator();
    while (it.hasNext())
    {
      Integer scoreObj = it.next();
      String csvNames = m_treeMap.get(scoreObj);
      Vector<String> nameVec = getStringVectorFromCsvString(csvNames);
      for (int i = 0; i < nameVec.size(); i++)
      {
        String newStr = scoreObj.toString();
        newStr += " - ";
        newStr += nameVec.get(i);
        retVec.insertElementAt(newStr, 0);
      }
    }

    return (retVec);
  }

  public void addHighScore(int score, String name)
  {
    Integer scoreObj = new Integer(score);

    try
    {
      // A repeated score appends the new name to that score's list instead of replacing it.
      if (m_treeMap.containsKey(scoreObj))
      {
        String prevNames = m_treeMap.get(scoreObj);
        prevNames += ",";
        prevNames += name;
        name = prevNames;
      }

      m_treeMap.put(scoreObj, name);
      saveFile();
    }
    catch (Exception e)
    {
      Log.w(getClass().toString(), e.toString());
    }
  }

}
