/*
 * Holds a selection string and its positional arguments together, so ScanCache can build both in
 * one branch and query with them later.
 */
package com.cyroza.engine.cloud.cache;

final class QueryArgs
{
  private String[] args;
  private String selection;
  
  final String getSelection()
  {
    return this.selection;
  }
  
  final void setSelection(String selection)
  {
    this.selection = selection;
  }
  
  final void setArgs(String[] args)
  {
    this.args = args;
  }
  
  final String[] getArgs()
  {
    return this.args;
  }
}
