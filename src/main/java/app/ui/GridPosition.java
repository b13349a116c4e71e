/*
 * Stores a column and row, narrowing the int constructor's arguments to short.
 */
package app.ui;

public final class GridPosition
{
  public short col;
  public short row;
  
  public GridPosition() {}
  
  public GridPosition(int column, int rowIndex)
  {
    this.col = ((short)column);
    this.row = ((short)rowIndex);
  }
}
