package assets;
public abstract class TypeCodes { public static int ordinalOf(int type) { return type >= 2 && type <= 6 ? type - 1 : 0; } }
