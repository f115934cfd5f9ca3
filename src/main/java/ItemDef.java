/**
 * Holds an item's label, size, grid position, cost, kind and child nodes; the constructor copies
 * children into a new eight-slot array, so at most eight fit and spare slots stay null.
 */
public final class ItemDef {
   public int kind = 0;
   public String label;
   public int width;
   public int height;
   public int gridX;
   public int gridY;
   public int cost;
   public Node[] children;

   public ItemDef(String label, int width, int height, Node[] children, int gridX, int gridY, int cost, int kind) {
      this.label = new String(label);
      this.width = width;
      this.height = height;
      this.children = new Node[8];
      System.arraycopy(children, 0, this.children, 0, children.length);
      this.gridX = gridX;
      this.gridY = gridY;
      this.cost = cost;
      this.kind = kind;
   }
}
