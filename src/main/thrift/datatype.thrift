namespace java com.ralvalor.dataferry.thrift.datatype

struct ResStr {
  1: i32 res,
  2: string value
}
